// Stand-in for KubeJS: hands plugins the scope of a load, to add global names to.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.rhino.Scriptable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.ScriptableObject;

public class BindingsEvent {
    public final ScriptManager manager;
    public final Scriptable scope;

    public BindingsEvent(ScriptManager manager, Scriptable scope) {
        this.manager = manager;
        this.scope = scope;
    }

    /** A class is bound as the class itself (its static members and constructors), anything else as the object. */
    public void add(String name, Object value) {
        Object bound = value instanceof Class<?> type ? new NativeJavaClass(scope, type) : Context.javaToJS(value, scope);
        ScriptableObject.putProperty(scope, name, bound);
    }
}
