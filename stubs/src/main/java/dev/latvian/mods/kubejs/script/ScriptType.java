// Stand-in for KubeJS: the kinds of scripts, each with its folder under kubejs/ and its console.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.KubeJSPaths;
import dev.latvian.mods.kubejs.util.ConsoleJS;

import java.nio.file.Path;

public enum ScriptType {
    STARTUP("startup"),
    SERVER("server"),
    CLIENT("client");

    public static final ScriptType[] VALUES = values();

    public final String name;
    public final Path path;
    public final ConsoleJS console;
    public ScriptManager manager;

    ScriptType(String name) {
        this.name = name;
        this.path = KubeJSPaths.DIRECTORY.resolve(name + "_scripts");
        this.console = new ConsoleJS(this);
    }
}
