// Stand-in for FML: finds the mods of META-INF/mods.toml, constructs them, registers their subscribers and posts the lifecycle events.
package net.minecraftforge.fml;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.KubeJSPaths;
import dev.latvian.mods.kubejs.registry.RegistryInfo;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    public static final EventBus MOD_BUS = new EventBus();
    public static final EventBus FORGE_BUS = new EventBus();
    /**
     * The ids come from a pattern over the text, not a TOML parse as in FML, so any modId line
     * counts wherever it stands.
     */
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private ModLoader() {
    }

    /** The whole start, in FML's and KubeJS's order: KubeJS's startup scripts run while mods are constructed. */
    public static void run(Path gameDirectory) throws Exception {
        KubeJSPaths.DIRECTORY = gameDirectory.resolve("kubejs");
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (URL modsToml : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            loadMods(loader, modsToml);
        }
        MOD_BUS.register(RegistryInfo.class);
        KubeJS.init();
        KubeJS.loadScripts(ScriptType.STARTUP);
        // Only the fluid and fluid type registries get a RegisterEvent here; FML posts one per
        // registry, and the setup events before FMLLoadCompleteEvent.
        MOD_BUS.post(new RegisterEvent(ForgeRegistries.Keys.FLUIDS, ForgeRegistries.FLUIDS));
        MOD_BUS.post(new RegisterEvent(ForgeRegistries.Keys.FLUID_TYPES, ForgeRegistries.FLUID_TYPES));
        MOD_BUS.post(new FMLLoadCompleteEvent());
        KubeJS.loadScripts(ScriptType.SERVER);
        FORGE_BUS.post(new ServerStartedEvent());
    }

    private static void loadMods(ClassLoader loader, URL modsToml) throws Exception {
        List<String> modIds = new ArrayList<>();
        try (InputStream in = modsToml.openStream()) {
            Matcher matcher = MOD_ID.matcher(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            while (matcher.find()) {
                modIds.add(matcher.group(1));
            }
        }
        // As FML's scan, the annotations are read from the class files without loading the classes.
        List<String[]> found = new ArrayList<>();
        String location = modsToml.toString();
        URI root = URI.create(location.substring(0, location.length() - "META-INF/mods.toml".length()));
        if (root.getScheme().equals("jar")) {
            try (var fs = FileSystems.newFileSystem(URI.create(location.substring(0, location.indexOf("!/"))), Map.of())) {
                scan(fs.getPath("/"), found);
            }
        } else {
            scan(Path.of(root), found);
        }
        List<String[]> subscribers = new ArrayList<>();
        for (String[] entry : found) {
            if (entry[0].equals(MOD) && modIds.contains(entry[2])) {
                Class.forName(entry[1], true, loader).getDeclaredConstructor().newInstance();
            } else if (entry[0].equals(SUBSCRIBER) && modIds.contains(entry[2])) {
                subscribers.add(entry);
            }
        }
        for (String[] entry : subscribers) {
            ("MOD".equals(entry[3]) ? MOD_BUS : FORGE_BUS).register(Class.forName(entry[1], true, loader));
        }
    }

    private static void scan(Path root, List<String[]> found) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String className;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName,
                        String[] interfaces) {
                        className = name.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!descriptor.equals(MOD) && !descriptor.equals(SUBSCRIBER)) {
                            return null;
                        }
                        String[] entry = {descriptor, className, null, null};
                        found.add(entry);
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                entry[2] = (String) value;
                            }

                            @Override
                            public void visitEnum(String name, String enumDescriptor, String value) {
                                entry[3] = value;
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
    }
}
