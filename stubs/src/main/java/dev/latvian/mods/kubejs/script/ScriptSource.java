// Stand-in for KubeJS: where a script's lines come from.
package dev.latvian.mods.kubejs.script;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public interface ScriptSource {
    List<String> readSource(ScriptFileInfo info) throws IOException;

    interface FromPath extends ScriptSource {
        Path getPath(ScriptFileInfo info);

        @Override
        default List<String> readSource(ScriptFileInfo info) throws IOException {
            return Files.readAllLines(getPath(info));
        }
    }
}
