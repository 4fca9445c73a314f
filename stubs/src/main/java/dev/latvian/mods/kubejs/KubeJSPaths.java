// Stand-in for KubeJS: the game folder's kubejs/ folder (set by the stand-in FML at start).
package dev.latvian.mods.kubejs;

import java.nio.file.Path;

public final class KubeJSPaths {
    public static Path DIRECTORY = Path.of("kubejs");

    private KubeJSPaths() {
    }
}
