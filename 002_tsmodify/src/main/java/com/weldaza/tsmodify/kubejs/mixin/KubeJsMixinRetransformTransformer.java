package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.kubejs.KubeJS;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * The {@link ClassFileTransformer} backing {@link KubeJsMixinRetransform#retransform}. It only rewrites
 * classes explicitly {@linkplain #track tracked} and being retransformed, applying the registry's rules
 * to them, and returns {@code null} (no change) for anything else.
 */
final class KubeJsMixinRetransformTransformer implements ClassFileTransformer {
    /**
     * Names are stored in internal form because transform receives class names that way. For
     * example, "a.b.C" is stored as "a/b/C".
     */
    private final Set<String> trackedInternalNames = ConcurrentHashMap.newKeySet();

    /** Tracks a binary (dotted) class name so retransformation can rewrite it. */
    void track(String binaryName) {
        Objects.requireNonNull(binaryName, "KubeJS mixin retransformation target cannot be null");
        trackedInternalNames.add(binaryName.replace('.', '/'));
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Only tracked classes that are being retransformed are rewritten; everything else stays untouched.
        if (classBeingRedefined == null || className == null || classfileBuffer == null
                || !trackedInternalNames.contains(className)) {
            return null;
        }
        try {
            ClassReader reader = new ClassReader(classfileBuffer);
            ClassNode targetNode = new ClassNode();
            reader.accept(targetNode, 0);
            int injectedRules = KubeJsMixinRuleRegistry.transform(className.replace('/', '.'), targetNode);
            // When no rule matched, returning null tells the JVM to keep the supplied bytes as
            // they are.
            if (injectedRules == 0) {
                return null;
            }
            // The writer is built from the original reader and the live class being retransformed.
            ClassWriter writer = new FrameComputingClassWriter(reader, classBeingRedefined);
            targetNode.accept(writer);
            KubeJS.LOGGER.info("KubeJS mixin retransformation injected {} rule(s) into {}",
                    injectedRules, className.replace('/', '.'));
            return writer.toByteArray();
        } catch (Throwable failure) {
            KubeJS.LOGGER.error("KubeJS mixin retransformation failed for {}; the class keeps its"
                    + " previous bytecode", className, failure);
            return null;
        }
    }
}
