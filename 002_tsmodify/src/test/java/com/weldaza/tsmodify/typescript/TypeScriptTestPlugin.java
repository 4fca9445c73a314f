package com.weldaza.tsmodify.typescript;

import com.weldaza.tsmodify.typescript.cache.TranspileMetrics;
import com.weldaza.tsmodify.typescript.module.TypeScriptModuleRegistry;
import com.weldaza.tsmodify.typescript.module.TypeScriptModuleRuntime;
import com.weldaza.tsmodify.typescript.module.TypeScriptScriptDirectories;

import dev.latvian.mods.kubejs.KubeJSPaths;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingsEvent;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The TypeScript lines of TsmodifyKubeJSPlugin, for the job tests while the plugin still waits for
 * the classes of the fluid issue; drop it (and its kubejs.plugins.txt) once the plugin joins.
 */
public class TypeScriptTestPlugin extends KubeJSPlugin {
    @Override
    public void init() {
        try {
            TypeScriptScriptDirectories.ensureSharedScriptsRoot(KubeJSPaths.DIRECTORY);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public void registerBindings(BindingsEvent event) {
        event.add("__tsmodify_modules", new TypeScriptModuleRuntime(event.manager));
    }

    @Override
    public void clearCaches() {
        TypeScriptModuleRegistry.clear();
        TranspileMetrics.flushSummary("kubejs cache clear");
    }
}
