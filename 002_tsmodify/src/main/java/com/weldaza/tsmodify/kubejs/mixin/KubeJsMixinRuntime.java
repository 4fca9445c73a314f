/*
 * Each static method hands its arguments unchanged to the registry method for the same hook and
 * returns the registry's answer as it is; the class holds no state of its own.
 */
package com.weldaza.tsmodify.kubejs.mixin;

/**
 * What the patched methods call. They live in other packages and the registry's entry points are
 * package-private, so this public class forwards to them. The names and descriptors are written
 * into patched bytecode by {@link KubeJsMixinBytecodeInjector}.
 */
public final class KubeJsMixinRuntime {
    private KubeJsMixinRuntime() {
    }

    /**
     * Nothing comes back to the patched method, which then goes on with its own body.
     */
    public static void before(String ruleId, Object receiver, Object[] arguments) {
        KubeJsMixinRuleRegistry.invokeBefore(ruleId, receiver, arguments);
    }

    /**
     * The result tells the patched method whether the script took over and, if so, which value it
     * yields in place of running its body.
     */
    public static KubeJsMixinRuntimeResult cancellableBefore(String ruleId, Object receiver, Object[] arguments) {
        return KubeJsMixinRuleRegistry.invokeCancellableBefore(ruleId, receiver, arguments);
    }

    public static Object[] modifyArgs(String ruleId, Object receiver, Object[] arguments) {
        return KubeJsMixinRuleRegistry.invokeModifyArgs(ruleId, receiver, arguments);
    }

    /**
     * Unlike before, the method's own result arrives here as well.
     */
    public static void after(String ruleId, Object receiver, Object[] arguments, Object returnValue) {
        KubeJsMixinRuleRegistry.invokeAfter(ruleId, receiver, arguments, returnValue);
    }

    public static Object modifyReturnValue(String ruleId, Object receiver, Object[] arguments, Object returnValue) {
        return KubeJsMixinRuleRegistry.invokeModifyReturnValue(ruleId, receiver, arguments, returnValue);
    }

    public static KubeJsMixinRuntimeResult replace(String ruleId, Object receiver, Object[] arguments) {
        return KubeJsMixinRuleRegistry.invokeReplace(ruleId, receiver, arguments);
    }

    /**
     * Two pairs come in: the patched method's own receiver and arguments, and the receiver and
     * arguments of the call instruction that is being redirected.
     */
    public static KubeJsMixinRuntimeResult redirect(String ruleId, Object receiver, Object[] arguments,
                                                    Object instructionReceiver, Object[] instructionArguments) {
        return KubeJsMixinRuleRegistry.invokeRedirect(ruleId, receiver, arguments, instructionReceiver,
                instructionArguments);
    }

    /**
     * Takes the same two pairs as redirect, plus value, which is the one argument of that call
     * being modified.
     */
    public static Object modifyArg(String ruleId, Object receiver, Object[] arguments, Object instructionReceiver,
                                   Object[] instructionArguments, Object value) {
        return KubeJsMixinRuleRegistry.invokeModifyArg(ruleId, receiver, arguments, instructionReceiver,
                instructionArguments, value);
    }

    /**
     * value is the local variable's current value, and whatever the registry returns is handed
     * straight back to the bytecode.
     */
    public static Object modifyVariable(String ruleId, Object receiver, Object[] arguments, Object value) {
        return KubeJsMixinRuleRegistry.invokeModifyVariable(ruleId, receiver, arguments, value);
    }
}
