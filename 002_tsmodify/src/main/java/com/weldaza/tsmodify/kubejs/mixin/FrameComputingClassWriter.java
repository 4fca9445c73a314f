/*
 * An ASM ClassWriter that recomputes stack map frames while rewriting a target class. When ASM
 * asks for the common superclass of two types, it loads them through the target class's own loader
 * without initializing them. It also logs and falls back to java/lang/Object when either type
 * cannot be resolved, instead of failing the whole rewrite.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.kubejs.KubeJS;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

final class FrameComputingClassWriter extends ClassWriter {
    private static final String OBJECT = "java/lang/Object";
    private final ClassLoader targetClassLoader;
    private final String targetClassName;

    FrameComputingClassWriter(ClassReader reader, Class<?> targetClass) {
        // Passing the reader lets ASM copy unchanged parts of the original class, while
        // COMPUTE_FRAMES makes it call getCommonSuperClass below.
        super(reader, ClassWriter.COMPUTE_FRAMES);
        this.targetClassLoader = targetClass.getClassLoader();
        this.targetClassName = targetClass.getName();
    }

    @Override
    protected String getCommonSuperClass(String left, String right) {
        try {
            Class<?> leftClass = resolve(left);
            Class<?> rightClass = resolve(right);
            if (leftClass.isAssignableFrom(rightClass)) {
                return left;
            }
            if (rightClass.isAssignableFrom(leftClass)) {
                return right;
            }
            if (leftClass.isInterface() || rightClass.isInterface()) {
                // Unrelated interface types merge to Object.
                return OBJECT;
            }
            // Walks up the left class's superclasses until one also covers the right class; for
            // example ArrayList and LinkedList meet at AbstractList. Running off the top gives
            // Object.
            Class<?> candidate = leftClass;
            while (candidate != null && !candidate.isAssignableFrom(rightClass)) {
                candidate = candidate.getSuperclass();
            }
            return candidate == null ? OBJECT : candidate.getName().replace('.', '/');
        } catch (ClassNotFoundException | LinkageError | SecurityException exception) {
            // Unresolvable types fall back to Object instead of aborting the retransformation.
            KubeJS.LOGGER.debug("KubeJS mixin retransformation could not resolve the common"
                            + " superclass of {} and {} for {}; falling back to {}",
                    left, right, targetClassName, OBJECT, exception);
            return OBJECT;
        }
    }

    private Class<?> resolve(String internalName) throws ClassNotFoundException {
        // Passing false loads the class without running its static initializers, so frame
        // computation has no side effects on game state.
        return Class.forName(internalName.replace('/', '.'), false, targetClassLoader);
    }
}
