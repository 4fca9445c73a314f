/*
 * Plugs TS Modify into the KubeJS plugin lifecycle. Init makes sure the shared scripts root exists
 * under the KubeJS directory. Each bindings event exposes the fluid ingredient class, the
 * primitive type helpers, a module runtime and the mixin API to scripts. The runtime and the API
 * are both built around that event's own script manager. A KubeJS cache clear drops registered
 * TypeScript modules, flushes the metrics summary and then lets the mixin rule registry react and
 * apply queued retransforms.
 */
package com.weldaza.tsmodify.kubejs;

import com.weldaza.tsmodify.kubejs.fluid.FluidIngredientJS;
import com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinApi;
import com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinRuleRegistry;
import com.weldaza.tsmodify.kubejs.primitive.JavaPrimitiveTypes;
import com.weldaza.tsmodify.typescript.cache.TranspileMetrics;
import com.weldaza.tsmodify.typescript.module.TypeScriptModuleRegistry;
import com.weldaza.tsmodify.typescript.module.TypeScriptModuleRuntime;
import com.weldaza.tsmodify.typescript.module.TypeScriptScriptDirectories;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.KubeJSPaths;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.rhino.util.wrap.TypeWrappers;

import java.io.IOException;

public class TsmodifyKubeJSPlugin extends KubeJSPlugin {
    @Override
    public void init() {
        try {
            TypeScriptScriptDirectories.ensureSharedScriptsRoot(KubeJSPaths.DIRECTORY);
        } catch (IOException exception) {
            // The failure is only logged, so plugin init still completes and later script loading
            // decides what happens without the directory.
            KubeJS.LOGGER.error("Failed to create TS Modify shared script directory", exception);
        }
    }

    @Override
    public void registerBindings(BindingsEvent event) {
        event.add("FluidIngredient", FluidIngredientJS.class);
        JavaPrimitiveTypes.registerBindings(event);
        // A new runtime is created per bindings event, tied to that event's script manager, so
        // each script type resolves modules through its own manager.
        event.add("__tsmodify_modules", new TypeScriptModuleRuntime(event.manager));
        // Bound per script manager so registrations can check the manager's script type and load
        // state.
        event.add("KubeJSMixin", new KubeJsMixinApi(event.manager));
    }

    @Override
    public void registerTypeWrappers(ScriptType type, TypeWrappers wrappers) {
        // The same primitive wrappers are registered for every script type; the type argument is
        // not consulted.
        JavaPrimitiveTypes.registerTypeWrappers(wrappers);
    }

    @Override
    public void clearCaches() {
        // Modules are cleared before the summary flush, so the summary is labelled with the cache
        // clear that ended this load.
        TypeScriptModuleRegistry.clear();
        TranspileMetrics.flushSummary("kubejs cache clear");
        // Mixin rules outlive the cleared load (only reported); apply any queued retransforms.
        KubeJsMixinRuleRegistry.onKubeJsCacheClear();
        KubeJsMixinRuleRegistry.flushPendingRetransforms();
    }
}
