// Stand-in for KubeJS: the console of a script type (bound as console); lines of Java objects end with their class.
package dev.latvian.mods.kubejs.util;

import dev.latvian.mods.kubejs.script.ConsoleLine;
import dev.latvian.mods.kubejs.script.ScriptType;

public class ConsoleJS {
    private final ScriptType type;

    public ConsoleJS(ScriptType type) {
        this.type = type;
    }

    public void log(Object message) {
        info(message);
    }

    public void info(Object message) {
        print(line(LogType.INFO, message, null));
    }

    public void warn(Object message) {
        print(line(LogType.WARN, message, null));
    }

    public void error(Object message) {
        print(line(LogType.ERROR, message, null));
    }

    private ConsoleLine line(LogType logType, Object message, Throwable error) {
        String text = String.valueOf(message);
        if (message != null && !(message instanceof CharSequence || message instanceof Number || message instanceof Boolean)) {
            text += " [" + message.getClass().getName() + "]";
        }
        return new ConsoleLine(logType, error == null ? text : text + ": " + error);
    }

    private void print(ConsoleLine line) {
        // Lines go only to standard output here; KubeJS also writes each script type's log file.
        System.out.println("[" + type.name + "_scripts] " + line);
    }
}
