// Stand-in for ModLauncher: defines the game's classes itself, through the store's transformers and Mixin.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class TransformingClassLoader extends ClassLoader {
    // Served from the parent: the JDK, ModLauncher itself, Mixin, ASM, logging, Rhino, the agent and test tools.
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
        "cpw.mods.modlauncher.", "org.spongepowered.", "org.objectweb.asm.", "org.slf4j.", "org.mozilla.",
        "com.weldaza.tsmodify.agent.", "org.junit.", "org.opentest4j.", "org.apiguardian.");

    static {
        registerAsParallelCapable();
    }

    private final TransformStore store;
    private final IMixinTransformer mixinTransformer;

    TransformingClassLoader(TransformStore store, IMixinTransformer mixinTransformer, ClassLoader parent) {
        super("TRANSFORMER", parent);
        this.store = store;
        this.mixinTransformer = mixinTransformer;
    }

    public Class<?> getLoadedClass(String name) {
        return findLoadedClass(name);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (PARENT_FIRST.stream().anyMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = transform(name, readClass(name));
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private byte[] readClass(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            return in.readAllBytes();
        } catch (IOException failure) {
            throw new ClassNotFoundException(name, failure);
        }
    }

    private byte[] transform(String name, byte[] bytes) {
        if (store.needsTransforming(name.replace('.', '/'))) {
            ITransformerVotingContext context = () -> name;
            // Every vote other than YES just drops the transformer here, unlike ModLauncher, whose
            // voting fails the load on REJECT and asks again on DEFER.
            List<ITransformer<ClassNode>> transformers = store.classTransformers(name).stream()
                .filter(transformer -> transformer.castVote(context) == TransformerVoteResult.YES).toList();
            if (!transformers.isEmpty()) {
                ClassNode node = new ClassNode();
                new ClassReader(bytes).accept(node, 0);
                for (ITransformer<ClassNode> transformer : transformers) {
                    node = transformer.transform(node, context);
                }
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                    @Override
                    protected ClassLoader getClassLoader() {
                        return TransformingClassLoader.this;
                    }
                };
                node.accept(writer);
                bytes = writer.toByteArray();
            }
        }
        return mixinTransformer.transformClassBytes(name, name, bytes);
    }
}
