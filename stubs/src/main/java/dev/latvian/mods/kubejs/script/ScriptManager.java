// Stand-in for KubeJS: finds a script type's *.js and *.ts files, preloads them and runs them in one pack scope.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.bindings.event.StartupEvents;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.Scriptable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;

public class ScriptManager {
    private static final Context.Factory FACTORY = new Context.Factory();

    public final ScriptType scriptType;
    public final ScriptPackInfo pack;
    public final List<ScriptFileInfo> files = new ArrayList<>();
    public Context context;
    public Scriptable topLevelScope;
    public boolean firstLoad = true;
    public boolean canListenEvents;

    public ScriptManager(ScriptType scriptType) {
        this.scriptType = scriptType;
        this.pack = new ScriptPackInfo(scriptType.name);
    }

    public void reload() {
        KubeJS.PLUGINS.forEach(KubeJSPlugin::clearCaches);
        files.clear();
        Path root = scriptType.path;
        try {
            Files.createDirectories(root);
            List<Path> paths;
            try (Stream<Path> walk = Files.walk(root)) {
                // Files run in path order, unlike KubeJS, which orders them by the priority each
                // file declares and then by name, so a declared priority changes nothing here.
                paths = walk.filter(Files::isRegularFile).filter(path -> {
                    String name = path.getFileName().toString();
                    return name.endsWith(".js") || name.endsWith(".ts") && !name.endsWith(".d.ts");
                }).sorted().toList();
            }
            ScriptSource.FromPath source = info -> root.resolve(info.file);
            for (Path path : paths) {
                ScriptFileInfo info = new ScriptFileInfo(pack, root.relativize(path).toString().replace('\\', '/'));
                try {
                    info.preload(source);
                    files.add(info);
                } catch (IOException | RuntimeException failure) {
                    scriptType.console.error("Error loading " + info.file + ": " + failure);
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        load();
    }

    public void load() {
        context = (Context) FACTORY.enterContext();
        try {
            TopLevelScope top = new TopLevelScope();
            top.initStandardObjects(context, false);
            topLevelScope = top;
            KubeJS.PLUGINS.forEach(plugin -> plugin.registerTypeWrappers(scriptType, context.getTypeWrappers()));
            BindingsEvent bindings = new BindingsEvent(this, topLevelScope);
            // Only console, and StartupEvents for startup scripts, are bound before the plugins,
            // unlike KubeJS, whose built-in plugin also binds globals such as Java and the other
            // event groups. Scripts that use those fail here.
            bindings.add("console", scriptType.console);
            if (scriptType == ScriptType.STARTUP) {
                bindings.add("StartupEvents", StartupEvents.class);
            }
            KubeJS.PLUGINS.forEach(plugin -> plugin.registerBindings(bindings));
            PackScope packScope = new PackScope();
            packScope.setPrototype(topLevelScope);
            canListenEvents = true;
            for (ScriptFileInfo file : files) {
                try {
                    context.evaluateString(packScope, String.join("\n", file.lines), file.file, 1, null);
                } catch (RhinoException failure) {
                    scriptType.console.error("Error in " + file.file + ":" + failure.lineNumber() + ": " + failure.details());
                } catch (RuntimeException failure) {
                    scriptType.console.error("Error in " + file.file + ": " + failure);
                }
            }
        } finally {
            canListenEvents = false;
            firstLoad = false;
            org.mozilla.javascript.Context.exit();
        }
        KubeJS.LOGGER.info("Loaded {} {} script(s)", files.size(), scriptType.name);
    }

    private static final class TopLevelScope extends ImporterTopLevel implements Scriptable {
    }

    private static final class PackScope extends NativeObject implements Scriptable {
    }
}
