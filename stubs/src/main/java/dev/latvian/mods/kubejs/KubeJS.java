// Stand-in for KubeJS: its logger, its plugins (named by kubejs.plugins.txt files) and its script loads.
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KubeJS {
    public static final Logger LOGGER = LoggerFactory.getLogger("KubeJS");
    public static final List<KubeJSPlugin> PLUGINS = new ArrayList<>();

    private KubeJS() {
    }

    public static void init() throws Exception {
        ClassLoader loader = KubeJS.class.getClassLoader();
        for (URL list : Collections.list(loader.getResources("kubejs.plugins.txt"))) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(list.openStream(), StandardCharsets.UTF_8))) {
                for (String line : (Iterable<String>) reader.lines()::iterator) {
                    if (line.isBlank() || line.trim().startsWith("#")) {
                        continue;
                    }
                    try {
                        // The whole trimmed line is taken as the class name, unlike KubeJS, whose
                        // list lets conditions follow the name on the same line; this stub would
                        // read them as part of the name.
                        PLUGINS.add((KubeJSPlugin) Class.forName(line.trim(), true, loader).getDeclaredConstructor().newInstance());
                    } catch (ReflectiveOperationException | LinkageError failure) {
                        LOGGER.error("Failed to load KubeJS plugin {}: {}", line.trim(), failure.toString());
                    }
                }
            }
        }
        PLUGINS.forEach(KubeJSPlugin::init);
    }

    public static ScriptManager loadScripts(ScriptType type) {
        type.manager = new ScriptManager(type);
        type.manager.reload();
        return type.manager;
    }
}
