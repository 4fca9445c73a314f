/*
 * Validation reads strings only: the regular expressions check shape and ASM's Type parses
 * descriptors, so no class is loaded and no method is looked up. Checks run in a fixed order, and
 * the first failure throws an IllegalArgumentException. Each later check can therefore rely on the
 * earlier ones, so Type.getReturnType only ever sees a descriptor that the pattern has already
 * accepted.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import java.util.List;
import java.util.regex.Pattern;

import org.objectweb.asm.Type;

/** Checks a hook before it is registered, with messages meant for the script writer. */
final class KubeJsMixinTargetPolicy {
    /**
     * Matches one Java identifier by Character's identifier rules: '$' counts, while '.', '/' and
     * '<' do not.
     */
    private static final String IDENTIFIER = "\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*";
    private static final Pattern NAME = Pattern.compile(IDENTIFIER);
    /**
     * Matches dot-separated identifiers, so a.b.Outer$Inner passes and the slash form a/b/Outer
     * fails.
     */
    private static final Pattern BINARY_CLASS_NAME = Pattern.compile(IDENTIFIER + "(\\." + IDENTIFIER + ")*");
    /**
     * Matches one field type: any '[' prefix, then either a primitive letter or L, slash-separated
     * identifiers and ';'. I, [[J and Ljava/lang/String; all match.
     */
    private static final String TYPE = "\\[*([ZBCSIFJD]|L" + IDENTIFIER + "(/" + IDENTIFIER + ")*;)";
    private static final Pattern FIELD_DESCRIPTOR = Pattern.compile(TYPE);
    /**
     * Matches argument types in parentheses followed by V or one type. ()V and
     * (I[J)Ljava/util/List; match, but (V)V does not, because V is never an argument type.
     */
    private static final Pattern METHOD_DESCRIPTOR = Pattern.compile("\\((" + TYPE + ")*\\)(V|" + TYPE + ")");
    /**
     * A hook in the mod, KubeJS, Rhino, ModLauncher, ASM or Mixin would call back into the code that
     * runs it, and the JDK's classes are loaded before any transformer can see them.
     */
    private static final List<String> FORBIDDEN_PACKAGES = List.of(
            "com.weldaza.tsmodify.", "dev.latvian.mods.kubejs.", "dev.latvian.mods.rhino.",
            "org.mozilla.javascript.", "cpw.mods.modlauncher.", "org.objectweb.asm.", "org.spongepowered.",
            "java.", "javax.", "jdk.", "sun.", "com.sun.");

    private KubeJsMixinTargetPolicy() {
    }

    static void validate(String targetClass, String methodName, String methodDescriptor, KubeJsMixinHook hook,
                         boolean cancellable, KubeJsMixinInstructionTarget instructionTarget) {
        validateTargetClass(targetClass);
        requireName(methodName, "method name");
        requireMethodDescriptor(methodDescriptor, "method descriptor");
        // A cancellable flag with any hook other than BEFORE is refused, for instance a
        // cancellable REDIRECT.
        if (cancellable && hook != KubeJsMixinHook.BEFORE) {
            throw new IllegalArgumentException("Only before hooks can be cancellable, not " + hook.displayName());
        }
        if (hook == KubeJsMixinHook.MODIFY_RETURN_VALUE && Type.getReturnType(methodDescriptor) == Type.VOID_TYPE) {
            throw new IllegalArgumentException("modifyReturnValue needs a method that returns a value: "
                    + methodName + methodDescriptor);
        }
        switch (hook) {
            // Call-site hooks need an Invoke target. Its owner is dotted like the target class,
            // but its descriptor is in JVM form, and the owner is not checked against the
            // forbidden packages.
            case REDIRECT, MODIFY_ARG -> {
                if (!(instructionTarget instanceof KubeJsMixinInstructionTarget.Invoke invoke)) {
                    throw new IllegalArgumentException(hook.displayName() + " needs the method call to act on");
                }
                requireBinaryClassName(invoke.owner(), "call owner");
                requireName(invoke.name(), "called method name");
                requireMethodDescriptor(invoke.descriptor(), "called method descriptor");
                requireOrdinal(invoke.ordinal());
                // Counts only the called method's declared arguments, not its receiver: for
                // (ILjava/lang/String;)V the count is 2, so MODIFY_ARG accepts index 0 or 1.
                int argumentCount = Type.getArgumentTypes(invoke.descriptor()).length;
                if (hook == KubeJsMixinHook.MODIFY_ARG
                        && (invoke.argumentIndex() < 0 || invoke.argumentIndex() >= argumentCount)) {
                    throw new IllegalArgumentException("KubeJS mixin argument index " + invoke.argumentIndex()
                            + " is outside the " + argumentCount + " argument(s) of " + invoke.name()
                            + invoke.descriptor());
                }
            }
            // Only the shape of the variable target is checked: the index and ordinal must not be
            // negative, and the type must be one field descriptor, never V. Whether such a local
            // exists is not checked here.
            case MODIFY_VARIABLE -> {
                if (!(instructionTarget instanceof KubeJsMixinInstructionTarget.Variable variable)) {
                    throw new IllegalArgumentException("modifyVariable needs the local variable to act on");
                }
                if (variable.localIndex() < 0) {
                    throw new IllegalArgumentException("KubeJS mixin local variable index cannot be negative: "
                            + variable.localIndex());
                }
                if (variable.descriptor() == null || !FIELD_DESCRIPTOR.matcher(variable.descriptor()).matches()) {
                    throw new IllegalArgumentException("KubeJS mixin variable descriptor must be a type"
                            + " descriptor such as I or Ljava/lang/String;, got: " + variable.descriptor());
                }
                if (variable.access() == null) {
                    throw new IllegalArgumentException("KubeJS mixin variable access cannot be null");
                }
                requireOrdinal(variable.ordinal());
            }
            // Any other hook must come with a null instruction target, so a stray target is
            // reported instead of being ignored.
            default -> {
                if (instructionTarget != null) {
                    throw new IllegalArgumentException(hook.displayName() + " takes no instruction target");
                }
            }
        }
    }

    /**
     * The shape is checked first, so startsWith never meets null. Each prefix ends in a dot:
     * java.util.List is refused, while javafx.scene.Node is not caught by the java. entry.
     */
    static void validateTargetClass(String targetClass) {
        requireBinaryClassName(targetClass, "target class");
        for (String forbidden : FORBIDDEN_PACKAGES) {
            if (targetClass.startsWith(forbidden)) {
                throw new IllegalArgumentException("KubeJS mixin hooks cannot target " + forbidden + "* classes"
                        + " (TS Modify, KubeJS, Rhino, ModLauncher, ASM, Mixin or the JDK): " + targetClass);
            }
        }
    }

    private static void requireBinaryClassName(String className, String what) {
        if (className == null || !BINARY_CLASS_NAME.matcher(className).matches()) {
            throw new IllegalArgumentException("KubeJS mixin " + what + " must be a dotted binary class name"
                    + " such as net.minecraft.world.level.Level or a.b.Outer$Inner, got: " + className);
        }
    }

    /**
     * Because the name must be a single identifier, <init> and <clinit> fail, and that is how
     * constructors and static initializers are refused.
     */
    private static void requireName(String name, String what) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("KubeJS mixin " + what
                    + " must be a plain method name (constructors cannot be hooked), got: " + name);
        }
    }

    private static void requireMethodDescriptor(String descriptor, String what) {
        if (descriptor == null || !METHOD_DESCRIPTOR.matcher(descriptor).matches()) {
            throw new IllegalArgumentException("KubeJS mixin " + what + " must be a JVM method descriptor"
                    + " such as (ILjava/lang/String;)V, got: " + descriptor);
        }
    }

    private static void requireOrdinal(int ordinal) {
        if (ordinal < 0) {
            throw new IllegalArgumentException("KubeJS mixin ordinal cannot be negative: " + ordinal);
        }
    }
}
