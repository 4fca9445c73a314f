/*
 * Script-facing entry point through which startup scripts register bytecode hooks on target
 * methods. Every public method funnels into one private register that checks the manager is the
 * first startup load. That register also wraps the callback to run in the manager's Rhino context
 * and scope, and records the calling script's source name and line. The rule itself is stored
 * through KubeJsMixinRuleRegistry, which returns the registration. Hooks on a specific call inside
 * the target method carry an Invoke instruction target, variable hooks carry a Variable target,
 * and all other hooks carry none.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.rhino.Context;

import java.util.Objects;

public final class KubeJsMixinApi {
    /**
     * Supplies the script type, load state, Rhino context and top-level scope checked and used on
     * each registration.
     */
    private final ScriptManager scriptManager;

    public KubeJsMixinApi(ScriptManager scriptManager) {
        this.scriptManager = Objects.requireNonNull(scriptManager, "KubeJS script manager cannot be null");
    }

    /**
     * Plain before-hook: the cancellable flag is false, so the rule is registered as not
     * cancellable.
     */
    public KubeJsMixinRegistration before(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinCallback callback) {
        return register(targetClass, methodName, methodDescriptor,
                KubeJsMixinHook.BEFORE, false, callback);
    }

    /**
     * Same BEFORE hook as before, but registered with the cancellable flag set to true.
     */
    public KubeJsMixinRegistration cancellableBefore(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinCallback callback) {
        return register(targetClass, methodName, methodDescriptor,
                KubeJsMixinHook.BEFORE, true, callback);
    }

    public KubeJsMixinRegistration after(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinCallback callback) {
        return register(targetClass, methodName, methodDescriptor,
                KubeJsMixinHook.AFTER, false, callback);
    }

    /**
     * Plural form with no instruction target; compare modifyArg, which names one argument of one
     * call.
     */
    public KubeJsMixinRegistration modifyArgs(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinCallback callback) {
        return register(targetClass, methodName, methodDescriptor,
                KubeJsMixinHook.MODIFY_ARGS, false, callback);
    }

    public KubeJsMixinRegistration modifyReturnValue(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinCallback callback) {
        return register(targetClass, methodName, methodDescriptor,
                KubeJsMixinHook.MODIFY_RETURN_VALUE, false, callback);
    }

    public KubeJsMixinRegistration replace(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinCallback callback) {
        return register(targetClass, methodName, methodDescriptor,
                KubeJsMixinHook.REPLACE, false, callback);
    }

    /**
     * Convenience overload that targets the first matching call by passing ordinal 0.
     */
    public KubeJsMixinRegistration redirect(
            String targetClass,
            String methodName,
            String methodDescriptor,
            String instructionOwner,
            String instructionMethodName,
            String instructionMethodDescriptor,
            KubeJsMixinCallback callback) {
        return redirect(targetClass, methodName, methodDescriptor, instructionOwner,
                instructionMethodName, instructionMethodDescriptor, 0, callback);
    }

    /**
     * The ordinal chooses which matching invocation to redirect, and the argument index is -1
     * because a redirect replaces the whole call rather than one argument.
     */
    public KubeJsMixinRegistration redirect(
            String targetClass,
            String methodName,
            String methodDescriptor,
            String instructionOwner,
            String instructionMethodName,
            String instructionMethodDescriptor,
            int ordinal,
            KubeJsMixinCallback callback) {
        return register(targetClass, methodName, methodDescriptor,
                KubeJsMixinHook.REDIRECT, false,
                new KubeJsMixinInstructionTarget.Invoke(instructionOwner, instructionMethodName,
                        instructionMethodDescriptor, ordinal, -1),
                callback);
    }

    /**
     * Convenience overload that targets the first matching call by passing ordinal 0, keeping the
     * given argument index.
     */
    public KubeJsMixinRegistration modifyArg(
            String targetClass,
            String methodName,
            String methodDescriptor,
            String instructionOwner,
            String instructionMethodName,
            String instructionMethodDescriptor,
            int argumentIndex,
            KubeJsMixinCallback callback) {
        return modifyArg(targetClass, methodName, methodDescriptor, instructionOwner,
                instructionMethodName, instructionMethodDescriptor, 0, argumentIndex, callback);
    }

    /**
     * For example, ordinal 1 with argument index 2 targets the third argument of the second
     * matching call to the named method.
     */
    public KubeJsMixinRegistration modifyArg(
            String targetClass,
            String methodName,
            String methodDescriptor,
            String instructionOwner,
            String instructionMethodName,
            String instructionMethodDescriptor,
            int ordinal,
            int argumentIndex,
            KubeJsMixinCallback callback) {
        return register(targetClass, methodName, methodDescriptor,
                KubeJsMixinHook.MODIFY_ARG, false,
                new KubeJsMixinInstructionTarget.Invoke(instructionOwner, instructionMethodName,
                        instructionMethodDescriptor, ordinal, argumentIndex),
                callback);
    }

    /**
     * Convenience overload that targets the first matching access by passing ordinal 0.
     */
    public KubeJsMixinRegistration modifyVariable(
            String targetClass,
            String methodName,
            String methodDescriptor,
            int localIndex,
            String variableDescriptor,
            String access,
            KubeJsMixinCallback callback) {
        return modifyVariable(targetClass, methodName, methodDescriptor, localIndex,
                variableDescriptor, access, 0, callback);
    }

    /**
     * The access string from the script is converted to a VariableAccess before the target is
     * built, so an unknown value surfaces when the hook is registered.
     */
    public KubeJsMixinRegistration modifyVariable(
            String targetClass,
            String methodName,
            String methodDescriptor,
            int localIndex,
            String variableDescriptor,
            String access,
            int ordinal,
            KubeJsMixinCallback callback) {
        return register(targetClass, methodName, methodDescriptor,
                KubeJsMixinHook.MODIFY_VARIABLE, false,
                new KubeJsMixinInstructionTarget.Variable(localIndex, variableDescriptor,
                        KubeJsMixinInstructionTarget.VariableAccess.fromScriptValue(access), ordinal),
                callback);
    }

    /**
     * Hooks without a specific call or variable inside the method pass a null instruction target.
     */
    private KubeJsMixinRegistration register(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinHook hook,
            boolean cancellable,
            KubeJsMixinCallback callback) {
        return register(targetClass, methodName, methodDescriptor, hook, cancellable, null, callback);
    }

    private KubeJsMixinRegistration register(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinHook hook,
            boolean cancellable,
            KubeJsMixinInstructionTarget instructionTarget,
            KubeJsMixinCallback callback) {
        // The startup check comes first, so a registration from the wrong script type or a reload
        // fails before the callback is checked or wrapped.
        requireStartupRegistration();
        Objects.requireNonNull(callback, "KubeJS mixin callback cannot be null");
        // Bind the callback to the script manager's context and top-level scope.
        KubeJsMixinCallback boundCallback = KubeJsMixinRhinoCallback.bind(
                scriptManager.context, scriptManager.topLevelScope, callback);
        // A one-element array receives the line number as an out-parameter, while the returned
        // string names the calling script file; both go into the registry with the rule.
        int[] sourceLine = new int[1];
        String sourceName = Context.getSourcePositionFromStack(scriptManager.context, sourceLine);
        return KubeJsMixinRuleRegistry.register(targetClass, methodName, methodDescriptor,
                hook, cancellable, instructionTarget, sourceName,
                sourceLine[0], boundCallback);
    }

    /**
     * Throws unless the manager is a startup manager on its first load and still accepting event
     * listeners.
     */
    private void requireStartupRegistration() {
        if (scriptManager.scriptType != ScriptType.STARTUP) {
            throw new IllegalStateException("KubeJS mixin hooks can only be registered from startup_scripts");
        }
        // Hooks may only be added during the first startup load; later changes need a game restart.
        if (!scriptManager.firstLoad || !scriptManager.canListenEvents) {
            throw new IllegalStateException("KubeJS mixin hooks can only be registered during the first startup script load; restart the game after changing them");
        }
    }
}
