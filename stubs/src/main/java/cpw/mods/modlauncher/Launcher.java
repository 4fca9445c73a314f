// Stand-in for ModLauncher: the game's main; sets up the store, the transforming loader and Mixin, then starts FML.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    public static Launcher INSTANCE;

    private final TransformStore transformStore = new TransformStore();
    private final TransformingClassLoader classLoader;
    /**
     * In this stub only the implementation-version key answers, with a fixed value; ModLauncher's
     * environment holds many more keys.
     */
    private final IEnvironment environment = key ->
        Optional.ofNullable(IEnvironment.Keys.MLIMPL_VERSION.get().equals(key) ? "10.0.9" : null);

    private Launcher() throws Exception {
        System.setProperty("mixin.service", cpw.mods.modlauncher.MixinService.class.getName());
        MixinBootstrap.init();
        ClassLoader parent = Launcher.class.getClassLoader();
        // As FML does, the mixin configs are those that the jars' manifests name.
        for (URL url : java.util.Collections.list(parent.getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (configs != null) {
                    for (String config : configs.split(",")) {
                        Mixins.addConfiguration(config.trim());
                    }
                }
            }
        }
        var service = (cpw.mods.modlauncher.MixinService) MixinService.getService();
        classLoader = new TransformingClassLoader(transformStore, service.createTransformer(), parent);
    }

    public IEnvironment environment() {
        return environment;
    }

    /** Starts the game of the folder given as the first argument (default: the working folder). */
    public static void main(String[] args) throws Exception {
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        }
        // Here the game folder is the first argument; ModLauncher itself reads named options such
        // as --gameDir.
        Path gameDirectory = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        INSTANCE = new Launcher();
        Thread.currentThread().setContextClassLoader(INSTANCE.classLoader);
        Class.forName("net.minecraftforge.fml.ModLoader", true, INSTANCE.classLoader)
            .getMethod("run", Path.class).invoke(null, gameDirectory);
    }
}
