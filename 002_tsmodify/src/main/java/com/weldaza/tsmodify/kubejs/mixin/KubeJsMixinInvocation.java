/*
 * Carries one call's data from the patched method to the script callback and back: the method's
 * receiver and arguments, plus the targeted call's receiver and arguments for instruction hooks.
 * The writable parts (the argument array, returnValue, value, cancelled) are read back after run
 * returns.
 */
package com.weldaza.tsmodify.kubejs.mixin;

/**
 * What a hook callback receives: the object and arguments of the patched method, and the values the
 * hook lets the script change. Which values the patched method reads back depends on the hook: the
 * return value (cancellable before, replace, redirect, modifyReturnValue), the arguments
 * (modifyArgs) or the value (modifyArg, modifyVariable).
 */
public final class KubeJsMixinInvocation {
    private final AbstractKubeJsMixinRule rule;
    private final Object receiver;
    private final Object[] arguments;
    private final Object instructionReceiver;
    private final Object[] instructionArguments;
    private Object returnValue;
    private Object value;
    private boolean cancelled;

    KubeJsMixinInvocation(AbstractKubeJsMixinRule rule, Object receiver, Object[] arguments, Object returnValue,
                          Object instructionReceiver, Object[] instructionArguments, Object value) {
        this.rule = rule;
        this.receiver = receiver;
        // Null becomes an empty array, so the getters and setArgument never meet null.
        this.arguments = arguments == null ? new Object[0] : arguments;
        this.returnValue = returnValue;
        this.instructionReceiver = instructionReceiver;
        this.instructionArguments = instructionArguments == null ? new Object[0] : instructionArguments;
        this.value = value;
    }

    /** The object whose method runs; null for a static method. */
    public Object getReceiver() {
        return receiver;
    }

    /**
     * Returns a copy, so writing into it changes nothing; setArgument writes the live array that
     * currentArguments hands back.
     */
    public Object[] getArguments() {
        return arguments.clone();
    }

    public Object getArgument(int index) {
        // An index out of range throws ArrayIndexOutOfBoundsException.
        return arguments[index];
    }

    public void setArgument(int index, Object argument) {
        arguments[index] = argument;
    }

    Object[] currentArguments() {
        return arguments;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** The method returns at once with the return value set so far. */
    public void cancel() {
        // A rule that is not cancellable throws here and leaves cancelled false.
        if (!rule.cancellable()) {
            throw new IllegalStateException("KubeJS mixin rule " + rule.id()
                    + " is not cancellable; register it with KubeJSMixin.cancellableBefore");
        }
        cancelled = true;
    }

    public void cancel(Object returnValue) {
        // cancel() runs first, so when it throws, the return value stays as it was.
        cancel();
        this.returnValue = returnValue;
    }

    /** The object whose method the redirected or modified call runs on; null for a static call. */
    public Object getInstructionReceiver() {
        return instructionReceiver;
    }

    public Object[] getInstructionArguments() {
        // A copy, so the script can read these arguments but not change them.
        return instructionArguments.clone();
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
