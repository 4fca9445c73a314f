/*
 * Base of a hook rule: fixed data saying where and how to patch (id, class, method name and
 * descriptor, hook kind, cancellable flag, instruction target) plus a flag that can be switched
 * off. The injector reads the accessors while patching. At run time invoke wraps one call's data
 * in a KubeJsMixinInvocation, lets the subclass's run act on it, and hands it back so the script's
 * changes can be read.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import java.util.Objects;

/**
 * One hook on one method: what the injector patches, and what runs when the patched method calls
 * back. A cleared rule stays in the bytecode but no longer runs.
 */
abstract class AbstractKubeJsMixinRule {
    private final String id;
    private final String targetClass;
    private final String methodName;
    private final String methodDescriptor;
    private final KubeJsMixinHook hook;
    private final boolean cancellable;
    private final KubeJsMixinInstructionTarget instructionTarget;
    /**
     * Volatile, so a clear() on one thread is seen by invoke on any other; the flag only ever goes
     * from true to false.
     */
    private volatile boolean active = true;

    AbstractKubeJsMixinRule(String id, String targetClass, String methodName, String methodDescriptor,
                            KubeJsMixinHook hook, boolean cancellable,
                            KubeJsMixinInstructionTarget instructionTarget) {
        // Only the id is required; it names the rule in logs and exceptions, and it is the
        // constant the injected code passes.
        this.id = Objects.requireNonNull(id, "KubeJS mixin rule id cannot be null");
        this.targetClass = targetClass;
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
        this.hook = hook;
        this.cancellable = cancellable;
        this.instructionTarget = instructionTarget;
    }

    String id() {
        return id;
    }

    String targetClass() {
        return targetClass;
    }

    String methodName() {
        return methodName;
    }

    String methodDescriptor() {
        return methodDescriptor;
    }

    KubeJsMixinHook hook() {
        return hook;
    }

    boolean cancellable() {
        return cancellable;
    }

    /** Null for the hooks that act on the whole method. */
    KubeJsMixinInstructionTarget instructionTarget() {
        return instructionTarget;
    }

    boolean isActive() {
        return active;
    }

    void clear() {
        active = false;
    }

    /**
     * Form for the whole-method hooks; the invocation then gets empty instruction arguments and a
     * null instruction receiver and value.
     */
    KubeJsMixinInvocation invoke(Object receiver, Object[] arguments, Object returnValue) {
        return invoke(receiver, arguments, returnValue, null, null, null);
    }

    KubeJsMixinInvocation invoke(Object receiver, Object[] arguments, Object returnValue,
                                 Object instructionReceiver, Object[] instructionArguments, Object value) {
        // A cleared rule returns null without calling run, so the caller gets no invocation to
        // read back.
        if (!active) {
            return null;
        }
        KubeJsMixinInvocation invocation = new KubeJsMixinInvocation(this, receiver, arguments, returnValue,
                instructionReceiver, instructionArguments, value);
        run(invocation);
        return invocation;
    }

    @Override
    public String toString() {
        // Example output: r1 (before on a.B#m(I)V).
        return id + " (" + hook.displayName() + " on " + targetClass + "#" + methodName + methodDescriptor + ")";
    }

    abstract void run(KubeJsMixinInvocation invocation);
}
