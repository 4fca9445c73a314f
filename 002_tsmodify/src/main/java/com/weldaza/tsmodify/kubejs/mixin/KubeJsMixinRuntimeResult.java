/*
 * Immutable, and only this package can create results through the two factories, so a script can
 * read a result but cannot build one.
 */
package com.weldaza.tsmodify.kubejs.mixin;

/**
 * What a cancellable before, replace or redirect hook hands back to the patched method: whether the
 * script took over, and the value the method (or the redirected call) then yields.
 */
public final class KubeJsMixinRuntimeResult {
    /**
     * One shared instance serves every result that was not applied, so that case allocates
     * nothing; its value is always null.
     */
    private static final KubeJsMixinRuntimeResult NOT_APPLIED = new KubeJsMixinRuntimeResult(false, null);

    private final boolean applied;
    private final Object returnValue;

    private KubeJsMixinRuntimeResult(boolean applied, Object returnValue) {
        this.applied = applied;
        this.returnValue = returnValue;
    }

    static KubeJsMixinRuntimeResult notApplied() {
        return NOT_APPLIED;
    }

    static KubeJsMixinRuntimeResult applied(Object returnValue) {
        return new KubeJsMixinRuntimeResult(true, returnValue);
    }

    public boolean isApplied() {
        return applied;
    }

    public Object getReturnValue() {
        return returnValue;
    }
}
