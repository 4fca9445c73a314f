// Stand-in for KubeJS: one line written to a script console.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.util.LogType;

public class ConsoleLine {
    public final LogType type;
    public final String message;

    public ConsoleLine(LogType type, String message) {
        this.type = type;
        this.message = message;
    }

    @Override
    public String toString() {
        return "[" + type + "] " + message;
    }
}
