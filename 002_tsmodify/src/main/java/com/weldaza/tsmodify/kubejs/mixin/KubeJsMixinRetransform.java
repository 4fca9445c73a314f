/*
 * Finds the TS Modify Java agent's Instrumentation once, caches it, and uses it to re-run class
 * transformation on KubeJS mixin targets that are already loaded. instrumentation() probes the
 * agent class by reflection under LOCK and remembers the result, including the case where no agent
 * is found; the other checks and actions all start from it. trackTargets registers one shared
 * retransformation transformer with the agent and records target names in it. retransformAll then
 * asks the JVM to reapply transformers to the given classes, so targets must be tracked first for
 * the transformer to rewrite them. Most failures are logged and returned as false or as a reason
 * string rather than thrown.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.kubejs.KubeJS;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.List;
import java.util.Objects;

final class KubeJsMixinRetransform {
    private static final String AGENT_CLASS_NAME = "com.weldaza.tsmodify.agent.TsModifyAgent";
    private static final String AGENT_INSTRUMENTATION_METHOD = "instrumentation";
    /**
     * Guards the one-time probe, the creation of the transformer and the test override, so these
     * steps never interleave.
     */
    private static final Object LOCK = new Object();

    /**
     * Separates "probed and found no agent" from "not probed yet", so a null instrumentation is
     * cached instead of being probed again on every call.
     */
    private static volatile boolean probeComplete;
    private static volatile Instrumentation instrumentation;
    /**
     * Created and registered lazily by transformer(); setInstrumentationForTesting resets it to
     * null so a replaced Instrumentation gets its own registration.
     */
    private static volatile KubeJsMixinRetransformTransformer transformer;

    private KubeJsMixinRetransform() {
    }

    /**
     * Double-checked lazy probe: the fast path skips the lock once an agent was found or the probe
     * has run. Otherwise the first caller under LOCK runs detectAgent and logs once, and later
     * callers reuse the cached value, which may be null.
     */
    static Instrumentation instrumentation() {
        Instrumentation current = instrumentation;
        if (current != null || probeComplete) {
            return current;
        }

        synchronized (LOCK) {
            if (!probeComplete) {
                Instrumentation detected = detectAgent();
                // Stored before probeComplete is set, so the value is in place before the flag
                // tells other callers that the probe is finished.
                instrumentation = detected;
                probeComplete = true;
                logProbeResult(detected);
            }
            return instrumentation;
        }
    }

    static boolean isAvailable() {
        Instrumentation current = instrumentation();
        return current != null && isRetransformClassesSupported(current);
    }

    /**
     * A null target reports false without probing the agent.
     */
    static boolean isModifiable(Class<?> target) {
        if (target == null) {
            return false;
        }
        Instrumentation current = instrumentation();
        return current != null && isModifiable(current, target);
    }

    static boolean canRetransform(Class<?> loaded) {
        return loaded != null && isAvailable() && isModifiable(loaded);
    }

    static boolean canRetransform(String targetClass, Class<?> loaded) {
        Objects.requireNonNull(targetClass, "KubeJS mixin target class cannot be null");
        return canRetransform(loaded);
    }

    /**
     * Checks the conditions in order and returns the message for the first one that fails: no
     * agent, no JVM support, no loaded class, then not modifiable. When all of them pass, the last
     * generic message is returned.
     */
    static String retransformUnavailableReason(Class<?> loadedTarget) {
        Instrumentation current = instrumentation();
        if (current == null) {
            return "No TS Modify Java agent was detected; install the TS Modify agent"
                    + " (-javaagent:<path>/tsmodify-agent-<version>.jar) to retransform already-loaded classes.";
        }
        if (!isRetransformClassesSupported(current)) {
            return "The TS Modify Java agent is attached, but this JVM does not support retransforming"
                    + " already-loaded classes.";
        }
        if (loadedTarget == null) {
            return "The target class is no longer defined in the transforming class loader.";
        }
        if (!isModifiable(current, loadedTarget)) {
            return "The TS Modify Java agent is attached, but this class is not modifiable for"
                    + " retransformation; use a Java Sponge Mixin instead.";
        }
        return "Retransformation was not applied to this class.";
    }

    /**
     * An empty list succeeds at once, without probing or registering anything. Otherwise each name
     * is added to the shared transformer, which only rewrites tracked classes. False means there
     * is no agent or the transformer could not be registered, and in that case nothing is tracked.
     */
    static boolean trackTargets(List<String> targetClasses) {
        Objects.requireNonNull(targetClasses, "KubeJS mixin retransformation targets cannot be null");
        if (targetClasses.isEmpty()) {
            return true;
        }

        Instrumentation current = instrumentation();
        if (current == null) {
            return false;
        }

        KubeJsMixinRetransformTransformer instance = transformer(current);
        if (instance == null) {
            return false;
        }

        for (String targetClass : targetClasses) {
            instance.track(targetClass);
        }
        return true;
    }

    static boolean retransform(Class<?> target) {
        return target != null && retransformAll(target);
    }

    /**
     * Null or empty input returns false without logging. The agent and JVM support are checked
     * first, then every element is checked for null before the JVM is called, so a batch with one
     * null element is refused as a whole. Any Throwable from retransformClasses, Errors included,
     * is caught, logged with the class list and turned into false.
     */
    static boolean retransformAll(Class<?>... targets) {
        if (targets == null || targets.length == 0) {
            return false;
        }

        Instrumentation current = instrumentation();
        if (current == null) {
            KubeJS.LOGGER.error(
                    "Cannot retransform {} already-loaded KubeJS mixin target(s): no TS Modify Java agent is attached",
                    targets.length);
            return false;
        }
        if (!isRetransformClassesSupported(current)) {
            KubeJS.LOGGER.error(
                    "Cannot retransform {} already-loaded KubeJS mixin target(s): this JVM does not support"
                            + " retransformation",
                    targets.length);
            return false;
        }
        for (Class<?> target : targets) {
            if (target == null) {
                KubeJS.LOGGER.error("Cannot retransform already-loaded KubeJS mixin targets: a target class is null");
                return false;
            }
        }
        try {
            current.retransformClasses(targets);
            return true;
        } catch (UnmodifiableClassException failure) {
            KubeJS.LOGGER.error("The JVM refused to retransform {} already-loaded KubeJS mixin target(s): {}",
                    targets.length, describe(targets), failure);
            return false;
        } catch (UnsupportedOperationException failure) {
            KubeJS.LOGGER.error("Retransformation is unsupported for {} already-loaded KubeJS mixin target(s): {}",
                    targets.length, describe(targets), failure);
            return false;
        } catch (InternalError failure) {
            KubeJS.LOGGER.error("An internal JVM error occurred while retransforming {} already-loaded KubeJS"
                            + " mixin target(s): {}",
                    targets.length, describe(targets), failure);
            return false;
        } catch (Throwable failure) {
            KubeJS.LOGGER.error("Retransformation failed for {} already-loaded KubeJS mixin target(s): {}",
                    targets.length, describe(targets), failure);
            return false;
        }
    }

    /**
     * Replaces the detected agent and marks the probe finished, so detectAgent never runs
     * afterwards. It also drops the cached transformer, so the next trackTargets registers a new
     * one with the candidate.
     */
    static void setInstrumentationForTesting(Instrumentation candidate) {
        synchronized (LOCK) {
            instrumentation = candidate;
            probeComplete = true;
            transformer = null;
        }
    }

    /**
     * Loads the agent class through the system class loader without initializing it, then calls
     * its public static no-argument accessor by reflection. A result that is not an
     * Instrumentation, null included, counts as no agent.
     */
    private static Instrumentation detectAgent() {
        try {
            Class<?> agentClass = Class.forName(
                    AGENT_CLASS_NAME, false, ClassLoader.getSystemClassLoader());
            Object candidate = agentClass.getMethod(AGENT_INSTRUMENTATION_METHOD).invoke(null);
            if (!(candidate instanceof Instrumentation detected)) {
                return null;
            }
            ClassLoader holderClassLoader = agentClass.getClassLoader();
            KubeJS.LOGGER.info("TS Modify Java agent holder class {} is loaded by {} (same as the system class"
                            + " loader: {})",
                    agentClass.getName(), holderClassLoader,
                    holderClassLoader == ClassLoader.getSystemClassLoader());
            return detected;
        } catch (ClassNotFoundException notInstalled) {
            return null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            KubeJS.LOGGER.warn("Probing the TS Modify Java agent failed; already-loaded KubeJS mixin targets"
                    + " stay fail-closed", failure);
            return null;
        }
    }

    /**
     * Returns the cached transformer, or registers a new one under LOCK. Registering with
     * canRetransform set to true makes the JVM pass retransformClasses calls through it.
     */
    private static KubeJsMixinRetransformTransformer transformer(Instrumentation current) {
        KubeJsMixinRetransformTransformer existing = transformer;
        if (existing != null) {
            return existing;
        }

        synchronized (LOCK) {
            if (transformer == null) {
                KubeJsMixinRetransformTransformer created = new KubeJsMixinRetransformTransformer();
                try {
                    current.addTransformer(created, true);
                } catch (RuntimeException | LinkageError failure) {
                    KubeJS.LOGGER.error("Could not register the KubeJS mixin retransformation transformer;"
                            + " already-loaded targets keep their previous bytecode", failure);
                    // The field stays null here, so a later call tries to register again.
                    return null;
                }
                transformer = created;
            }
            return transformer;
        }
    }

    private static void logProbeResult(Instrumentation detected) {
        if (detected == null) {
            KubeJS.LOGGER.info("No TS Modify Java agent detected; KubeJS mixin targets that are already loaded"
                    + " keep the fail-closed behavior. Add -javaagent:<path>/tsmodify-agent-<version>.jar to"
                    + " enable retransformation.");
            return;
        }
        KubeJS.LOGGER.info("TS Modify Java agent detected (retransformSupported={}, redefineSupported={});"
                        + " already-loaded targets are retransformed after FML load completion.",
                isRetransformClassesSupported(detected), isRedefineClassesSupported(detected));
    }

    /**
     * Any RuntimeException from the agent counts as unsupported, so the callers' availability
     * checks come out false.
     */
    private static boolean isRetransformClassesSupported(Instrumentation candidate) {
        try {
            return candidate.isRetransformClassesSupported();
        } catch (RuntimeException failure) {
            return false;
        }
    }

    private static boolean isRedefineClassesSupported(Instrumentation candidate) {
        try {
            return candidate.isRedefineClassesSupported();
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * A RuntimeException is logged at debug level and treated as not modifiable.
     */
    private static boolean isModifiable(Instrumentation candidate, Class<?> target) {
        try {
            return candidate.isModifiableClass(target);
        } catch (RuntimeException failure) {
            KubeJS.LOGGER.debug("Could not determine whether {} is modifiable for retransformation",
                    target.getName(), failure);
            return false;
        }
    }

    /**
     * Joins class names with commas for log messages and prints <null> for missing entries; for
     * example, classes a.B and c.D give "a.B, c.D".
     */
    private static String describe(Class<?>[] targets) {
        StringBuilder description = new StringBuilder();
        for (Class<?> target : targets) {
            if (description.length() > 0) {
                description.append(", ");
            }
            description.append(target == null ? "<null>" : target.getName());
        }
        return description.toString();
    }
}
