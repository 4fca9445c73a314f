/*
 * Wraps a mixin callback together with a Rhino Context and scope, so each onInvoke call is routed
 * through that context instead of calling the delegate directly. The Object overload first
 * converts a script value to the KubeJsMixinCallback interface with Context.jsToJava; both
 * overloads then build the same wrapper.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.Scriptable;

import java.util.Objects;

/**
 * Adapts a script callback so each invocation runs through the bound Rhino context and scope.
 */
final class KubeJsMixinRhinoCallback implements KubeJsMixinCallback {
    private final Context context;
    private final Scriptable scope;
    private final KubeJsMixinCallback delegate;

    private KubeJsMixinRhinoCallback(Context context, Scriptable scope, KubeJsMixinCallback delegate) {
        this.context = Objects.requireNonNull(context, "KubeJS mixin callback context cannot be null");
        this.scope = Objects.requireNonNull(scope, "KubeJS mixin callback scope cannot be null");
        this.delegate = Objects.requireNonNull(delegate, "KubeJS mixin callback cannot be null");
    }

    static KubeJsMixinCallback bind(Context context, Scriptable scope, KubeJsMixinCallback callback) {
        return new KubeJsMixinRhinoCallback(context, scope, callback);
    }

    static KubeJsMixinCallback bind(Context context, Scriptable scope, Object callback) {
        Objects.requireNonNull(callback, "KubeJS mixin callback cannot be null");
        // Converts the script value once, when it is bound, so every later invocation calls the
        // converted delegate.
        KubeJsMixinCallback delegate = (KubeJsMixinCallback) Context.jsToJava(context, callback,
                KubeJsMixinCallback.class);
        return bind(context, scope, delegate);
    }

    @Override
    public void onInvoke(KubeJsMixinInvocation invocation) {
        Objects.requireNonNull(invocation, "KubeJS mixin invocation cannot be null");
        // The bound scope serves as both the scope and the this object. The invocation is passed
        // as the only argument, and the lambda reads it back from arguments[0]; the lambda's own
        // context and scope parameters are not used.
        context.callSync((ignoredContext, ignoredScope, ignoredThis, arguments) -> {
            delegate.onInvoke((KubeJsMixinInvocation) arguments[0]);
            return null;
        }, scope, scope, new Object[]{invocation});
    }
}
