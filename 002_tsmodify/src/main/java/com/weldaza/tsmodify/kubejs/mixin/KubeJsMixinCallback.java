/*
 * A single-method interface whose onInvoke gets the invocation to read and change.
 */
package com.weldaza.tsmodify.kubejs.mixin;

/** A script hook body; Rhino turns the script function passed to KubeJSMixin into this interface. */
@FunctionalInterface
public interface KubeJsMixinCallback {
    void onInvoke(KubeJsMixinInvocation invocation);
}
