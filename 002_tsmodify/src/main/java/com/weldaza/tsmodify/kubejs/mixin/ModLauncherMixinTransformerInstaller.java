/*
 * Registers a per-class transformer inside ModLauncher's running launcher by reading its private
 * fields through sun.misc.Unsafe offsets that are resolved once, at class initialisation. install
 * checks the launcher version, reads the launcher's transform store and class loader, and passes
 * the store to installIntoStore. installIntoStore adds a holder-wrapped
 * KubeJsMixinClassTransformer to the CLASS transform list and adds the class name to the store's
 * set of classes needing transformation. A shared lock and the INSTALLED_TARGETS set make repeat
 * calls for one class cheap. Loaded-class checks on both sides of the insertion reject targets the
 * class loader has already defined.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.TransformList;
import cpw.mods.modlauncher.TransformStore;
import cpw.mods.modlauncher.TransformTargetLabel;
import cpw.mods.modlauncher.TransformerHolder;
import cpw.mods.modlauncher.TransformingClassLoader;
import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.objectweb.asm.tree.ClassNode;

import sun.misc.Unsafe;

/**
 * Holds only static members, and every field offset below is resolved during class initialisation,
 * so a layout mismatch surfaces on first use as an IllegalStateException wrapped in
 * ExceptionInInitializerError.
 */
final class ModLauncherMixinTransformerInstaller {
    /**
     * isExpectedVersion accepts an exact match or this string followed by '+' and build text, so
     * '10.0.9+build.1' passes and '10.0.10' fails.
     */
    private static final String EXPECTED_MODLAUNCHER_VERSION = "10.0.9";

    /**
     * Guards INSTALLED_TARGETS and the whole install sequence, so two threads cannot insert for
     * the same class at once.
     */
    private static final Object LOCK = new Object();
    /**
     * Dotted class names whose install finished; a name is added only after the second
     * loaded-class check passes.
     */
    private static final Set<String> INSTALLED_TARGETS = new HashSet<>();
    /**
     * One owner instance is shared by every holder, and containsOwnedTransformer compares owners
     * by identity, so a new instance per call would defeat duplicate detection.
     */
    private static final ITransformationService OWNER = new KubeJsMixinTransformationService();
    /**
     * Must be initialised before the offset fields because objectFieldOffset uses it, and static
     * initialisers run in textual order.
     */
    private static final Unsafe UNSAFE = findUnsafe();
    /**
     * Each offset is taken only for a non-static field of exactly the listed type, so readObject
     * and putObjectVolatile address the intended slot.
     */
    private static final long LAUNCHER_TRANSFORM_STORE_OFFSET = objectFieldOffset(
        Launcher.class,
        "transformStore",
        TransformStore.class
    );
    private static final long LAUNCHER_CLASS_LOADER_OFFSET = objectFieldOffset(
        Launcher.class,
        "classLoader",
        TransformingClassLoader.class
    );
    private static final long TRANSFORM_STORE_CLASS_NEEDS_TRANSFORMING_OFFSET = objectFieldOffset(
        TransformStore.class,
        "classNeedsTransforming",
        Set.class
    );
    private static final long TRANSFORM_STORE_TRANSFORMERS_OFFSET = objectFieldOffset(
        TransformStore.class,
        "transformers",
        EnumMap.class
    );
    private static final long TRANSFORM_LIST_TRANSFORMERS_OFFSET = objectFieldOffset(
        TransformList.class,
        "transformers",
        Map.class
    );
    /**
     * When set, findLoadedTarget delegates to this function and never touches the launcher;
     * volatile so a value set on one thread is seen on others.
     */
    private static volatile Function<String, Class<?>> loadedTargetLookupForTesting;

    private ModLauncherMixinTransformerInstaller() {
    }

    /**
     * Returns the class the launcher's TransformingClassLoader has already defined under this
     * name, or null when none is loaded or no launcher instance exists yet.
     */
    static Class<?> findLoadedTarget(String targetClass) {
        Objects.requireNonNull(targetClass, "KubeJS mixin target class cannot be null");
        Function<String, Class<?>> testingLookup = loadedTargetLookupForTesting;
        if (testingLookup != null) {
            return testingLookup.apply(targetClass);
        }

        Launcher launcher = Launcher.INSTANCE;
        if (launcher == null) {
            return null;
        }

        TransformingClassLoader classLoader = readObject(
            launcher,
            LAUNCHER_CLASS_LOADER_OFFSET,
            TransformingClassLoader.class,
            "Launcher#classLoader"
        );
        return classLoader.getLoadedClass(targetClass);
    }

    static void setLoadedTargetLookupForTesting(Function<String, Class<?>> lookup) {
        loadedTargetLookupForTesting = lookup;
    }

    /**
     * Repeatable per class name: a second call for an installed target only re-checks that the
     * class is still undefined (when a launcher exists) and returns. A first install needs a
     * running launcher of the pinned version.
     */
    static void install(String targetClass) {
        Objects.requireNonNull(targetClass, "KubeJS mixin target class cannot be null");
        KubeJsMixinTargetPolicy.validateTargetClass(targetClass);

        synchronized (LOCK) {
            if (INSTALLED_TARGETS.contains(targetClass)) {
                Launcher launcher = Launcher.INSTANCE;
                if (launcher != null) {
                    TransformingClassLoader classLoader = readObject(
                        launcher,
                        LAUNCHER_CLASS_LOADER_OFFSET,
                        TransformingClassLoader.class,
                        "Launcher#classLoader"
                    );
                    requireClassNotLoaded(classLoader, targetClass);
                }
                return;
            }

            Launcher launcher = Launcher.INSTANCE;
            if (launcher == null) {
                throw unsupported("ModLauncher has not created its launcher instance");
            }
            requireSupportedModLauncher(launcher);

            TransformStore transformStore = readObject(
                launcher,
                LAUNCHER_TRANSFORM_STORE_OFFSET,
                TransformStore.class,
                "Launcher#transformStore"
            );
            TransformingClassLoader classLoader = readObject(
                launcher,
                LAUNCHER_CLASS_LOADER_OFFSET,
                TransformingClassLoader.class,
                "Launcher#classLoader"
            );

            // The first check rejects targets that are already defined; the second catches a
            // definition made while the store was being changed. If the second check throws, the
            // name is not recorded, so a later call takes the full path again and
            // containsOwnedTransformer stops a second entry.
            requireClassNotLoaded(classLoader, targetClass);
            installIntoStore(transformStore, targetClass);
            requireClassNotLoaded(classLoader, targetClass);
            INSTALLED_TARGETS.add(targetClass);
        }
    }

    /**
     * Package-visible so a store can be passed in directly. It reads the class-name set and the
     * EnumMap of transform lists, requires the CLASS list's map to be concurrent, then atomically
     * merges a holder into that label's transformer list.
     */
    static void installIntoStore(TransformStore transformStore, String targetClass) {
        Objects.requireNonNull(transformStore, "ModLauncher transform store cannot be null");
        Objects.requireNonNull(targetClass, "KubeJS mixin target class cannot be null");
        KubeJsMixinTargetPolicy.validateTargetClass(targetClass);

        Set<?> rawClassNeedsTransforming = readObject(
            transformStore,
            TRANSFORM_STORE_CLASS_NEEDS_TRANSFORMING_OFFSET,
            Set.class,
            "TransformStore#classNeedsTransforming"
        );
        EnumMap<?, ?> transformLists = readObject(
            transformStore,
            TRANSFORM_STORE_TRANSFORMERS_OFFSET,
            EnumMap.class,
            "TransformStore#transformers"
        );
        Object rawClassTransformList = transformLists.get(TransformTargetLabel.LabelType.CLASS);
        if (!(rawClassTransformList instanceof TransformList<?> classTransformList)) {
            throw unsupported("TransformStore does not contain a CLASS TransformList");
        }

        Map<?, ?> rawTransformers = readObject(
            classTransformList,
            TRANSFORM_LIST_TRANSFORMERS_OFFSET,
            Map.class,
            "TransformList#transformers"
        );
        // The compute call below depends on ConcurrentMap's atomic per-key update.
        if (!(rawTransformers instanceof ConcurrentMap<?, ?>)) {
            throw unsupported("TransformList transformer map is not concurrent");
        }

        @SuppressWarnings("unchecked")
        ConcurrentMap<TransformTargetLabel, List<ITransformer<ClassNode>>> transformers =
            (ConcurrentMap<TransformTargetLabel, List<ITransformer<ClassNode>>>) rawTransformers;
        TransformTargetLabel targetLabel = new TransformTargetLabel(targetClass);
        TransformerHolder<ClassNode> transformer =
            new TransformerHolder<>(new KubeJsMixinClassTransformer(targetClass), OWNER);

        // A one-element array lets the lambda report whether it added the holder, because captured
        // locals must be effectively final.
        boolean[] inserted = new boolean[1];
        // Always returns a fresh CopyOnWriteArrayList instead of changing the existing list, so
        // readers iterating the old list are unaffected. For example, [A] becomes [A, holder]; if
        // an owned holder for this class is already present, the copy is returned unchanged and
        // inserted stays false.
        transformers.compute(targetLabel, (ignored, existing) -> {
            List<ITransformer<ClassNode>> updated = new CopyOnWriteArrayList<>();
            if (existing != null) {
                updated.addAll(existing);
            }
            if (!containsOwnedTransformer(updated, targetClass)) {
                updated.add(transformer);
                inserted[0] = true;
            }
            return updated;
        });

        // If marking the class fails, only a holder inserted by this call is removed, any earlier
        // owned holder stays in place, and the original error is rethrown.
        try {
            makeClassNeedsTransformingThreadSafe(transformStore, rawClassNeedsTransforming, targetClass);
        } catch (RuntimeException | LinkageError failure) {
            if (inserted[0]) {
                removeTransformer(transformers, targetLabel, transformer);
            }
            throw failure;
        }
    }

    /**
     * Matches holders owned by OWNER that have a CLASS target with exactly this class name;
     * holders from other services, or for other classes, are ignored.
     */
    private static boolean containsOwnedTransformer(
        List<ITransformer<ClassNode>> transformers,
        String targetClass
    ) {
        for (ITransformer<ClassNode> candidate : transformers) {
            if (candidate instanceof TransformerHolder<?> holder && holder.owner() == OWNER) {
                for (ITransformer.Target target : holder.targets()) {
                    if (
                        target.getTargetType() == ITransformer.TargetType.CLASS
                            && targetClass.equals(target.getClassName())
                    ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void removeTransformer(
        ConcurrentMap<TransformTargetLabel, List<ITransformer<ClassNode>>> transformers,
        TransformTargetLabel targetLabel,
        ITransformer<ClassNode> transformer
    ) {
        // Removes by identity; returning null for an emptied list makes computeIfPresent drop the
        // label entirely.
        transformers.computeIfPresent(targetLabel, (ignored, existing) -> {
            List<ITransformer<ClassNode>> updated = new CopyOnWriteArrayList<>(existing);
            updated.removeIf(candidate -> candidate == transformer);
            return updated.isEmpty() ? null : updated;
        });
    }

    /**
     * Every element is type-checked before anything is written, so a bad set fails without being
     * replaced. Names are added in slash form, so 'com.example.Foo' becomes 'com/example/Foo'.
     */
    private static void makeClassNeedsTransformingThreadSafe(
        TransformStore transformStore,
        Set<?> current,
        String targetClass
    ) {
        for (Object value : current) {
            if (!(value instanceof String)) {
                throw unsupported("TransformStore classNeedsTransforming contains a non-string value");
            }
        }

        // A set installed by an earlier call is already a ConcurrentHashMap key set, so it is
        // updated in place.
        if (current instanceof ConcurrentHashMap.KeySetView<?, ?> keySet) {
            @SuppressWarnings("unchecked")
            Set<String> classNeedsTransforming = (Set<String>) keySet;
            classNeedsTransforming.add(targetClass.replace('.', '/'));
            return;
        }

        // Swap in a concurrent copy so the store's set can be updated while classes are loading.
        Set<String> replacement = ConcurrentHashMap.newKeySet();
        for (Object value : current) {
            replacement.add((String) value);
        }
        replacement.add(targetClass.replace('.', '/'));
        // The volatile write and the full fence publish the filled replacement to threads that
        // read the field afterwards.
        UNSAFE.putObjectVolatile(transformStore, TRANSFORM_STORE_CLASS_NEEDS_TRANSFORMING_OFFSET, replacement);
        UNSAFE.fullFence();
    }

    /**
     * Uses the environment's implementation-version property first, then falls back to the
     * manifest version of Launcher's package, which may be null.
     */
    private static void requireSupportedModLauncher(Launcher launcher) {
        String implementationVersion = launcher.environment()
            .getProperty(IEnvironment.Keys.MLIMPL_VERSION.get())
            .orElseGet(() -> Launcher.class.getPackage().getImplementationVersion());
        if (!isExpectedVersion(implementationVersion)) {
            throw unsupported(
                "expected ModLauncher " + EXPECTED_MODLAUNCHER_VERSION + "[+build], found "
                    + (implementationVersion == null ? "an unknown version" : implementationVersion)
            );
        }
    }

    private static boolean isExpectedVersion(String implementationVersion) {
        return implementationVersion != null && (
            implementationVersion.equals(EXPECTED_MODLAUNCHER_VERSION)
                || implementationVersion.startsWith(EXPECTED_MODLAUNCHER_VERSION + "+")
        );
    }

    /**
     * A null from getLoadedClass means the class is not yet defined; otherwise this throws with
     * guidance and the reason retransformation is unavailable.
     */
    private static void requireClassNotLoaded(TransformingClassLoader classLoader, String targetClass) {
        Class<?> loadedTarget = classLoader.getLoadedClass(targetClass);
        if (loadedTarget == null) {
            return;
        }

        throw new IllegalStateException(
            "KubeJS mixin target is already defined and cannot be transformed safely: "
                + targetClass
                + ". Register a class whose first definition happens after startup_scripts (API classes are often safer than machine or tile classes). "
                + KubeJsMixinRetransform.retransformUnavailableReason(loadedTarget)
        );
    }

    /**
     * Reads the JDK singleton from the static 'theUnsafe' field; a failure here aborts static
     * initialisation of the whole class.
     */
    private static Unsafe findUnsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            if (!field.trySetAccessible()) {
                throw unsupported("the JDK does not expose sun.misc.Unsafe");
            }
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException | SecurityException exception) {
            throw unsupported("sun.misc.Unsafe is unavailable", exception);
        }
    }

    /**
     * Rejects static fields and any declared type other than the exact expected one, such as a
     * field declared as HashMap where Map is expected.
     */
    private static long objectFieldOffset(Class<?> owner, String fieldName, Class<?> expectedType) {
        try {
            Field field = owner.getDeclaredField(fieldName);
            if (Modifier.isStatic(field.getModifiers()) || field.getType() != expectedType) {
                throw unsupported("unexpected field layout for " + owner.getName() + "#" + fieldName);
            }
            return UNSAFE.objectFieldOffset(field);
        } catch (NoSuchFieldException exception) {
            throw unsupported("missing required field " + owner.getName() + "#" + fieldName, exception);
        }
    }

    /**
     * Reads a reference at a raw offset and checks its runtime type, so a null field or a value of
     * another type becomes an unsupported-layout error and not a ClassCastException.
     */
    private static <T> T readObject(Object owner, long offset, Class<T> expectedType, String fieldDescription) {
        Object value = UNSAFE.getObject(owner, offset);
        if (!expectedType.isInstance(value)) {
            throw unsupported("unexpected value for " + fieldDescription);
        }
        return expectedType.cast(value);
    }

    /**
     * Both overloads build the same message prefix naming the pinned versions; this one has no
     * cause.
     */
    private static IllegalStateException unsupported(String detail) {
        return new IllegalStateException(
            "KubeJS mixin hooks require the pinned Forge 47.4.10 / ModLauncher "
                + EXPECTED_MODLAUNCHER_VERSION
                + " layout: "
                + detail
        );
    }

    private static IllegalStateException unsupported(String detail, Throwable cause) {
        return new IllegalStateException(
            "KubeJS mixin hooks require the pinned Forge 47.4.10 / ModLauncher "
                + EXPECTED_MODLAUNCHER_VERSION
                + " layout: "
                + detail,
            cause
        );
    }

    /**
     * Serves only as the owner identity for holders: it supplies no transformers of its own, and
     * its lifecycle callbacks do nothing.
     */
    private static final class KubeJsMixinTransformationService implements ITransformationService {
        @Override
        public String name() {
            return "tsmodify_kubejs";
        }

        @Override
        public void initialize(IEnvironment environment) {
        }

        @Override
        public void onLoad(IEnvironment environment, Set<String> otherServices) {
        }

        @Override
        public List<ITransformer> transformers() {
            return List.of();
        }
    }
}
