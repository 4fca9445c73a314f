// Stand-in for KubeJS: one script file of a pack; preload reads its lines.
package dev.latvian.mods.kubejs.script;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptFileInfo {
    public final ScriptPackInfo pack;
    /** The path within the script type's folder, with forward slashes. */
    public final String file;
    public String[] lines = new String[0];

    public ScriptFileInfo(ScriptPackInfo pack, String file) {
        this.pack = pack;
        this.file = file;
    }

    /** Reads the lines and blanks import lines, which the engine cannot run. */
    public void preload(ScriptSource source) throws IOException {
        // Header properties such as priority are not parsed here, unlike KubeJS's preload, which
        // reads them.
        List<String> read = new ArrayList<>(source.readSource(this));
        read.replaceAll(line -> line.trim().startsWith("import ") ? "" : line);
        lines = read.toArray(new String[0]);
    }
}
