/*
 * The matching data lives in the base class, and this subclass adds only a script callback. run
 * passes each invocation straight to that callback and catches nothing it throws.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import java.util.Objects;

/** A rule registered by a startup script; it remembers where the script registered it. */
final class KubeJsMixinScriptRule extends AbstractKubeJsMixinRule {
    private final String source;
    private final int line;
    private final KubeJsMixinCallback callback;

    /**
     * The base constructor takes the id, target and hook data. source and line are stored
     * unchecked and read only by toString, while a null callback fails here at once.
     */
    KubeJsMixinScriptRule(String id, String targetClass, String methodName, String methodDescriptor,
                          KubeJsMixinHook hook, boolean cancellable, KubeJsMixinInstructionTarget instructionTarget,
                          String source, int line, KubeJsMixinCallback callback) {
        super(id, targetClass, methodName, methodDescriptor, hook, cancellable, instructionTarget);
        this.source = source;
        this.line = line;
        this.callback = Objects.requireNonNull(callback, "KubeJS mixin callback cannot be null");
    }

    /** Names the script line that registered the rule, for the warnings a script writer reads. */
    @Override
    public String toString() {
        return super.toString() + " from " + source + ":" + line;
    }

    @Override
    void run(KubeJsMixinInvocation invocation) {
        callback.onInvoke(invocation);
    }
}
