// Stand-in for KubeJS: the base of a plugin; KubeJS calls each method at its point of a load.
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.rhino.util.wrap.TypeWrappers;

public class KubeJSPlugin {
    public void init() {
    }

    public void registerBindings(BindingsEvent event) {
    }

    public void registerTypeWrappers(ScriptType type, TypeWrappers wrappers) {
    }

    public void clearCaches() {
    }
}
