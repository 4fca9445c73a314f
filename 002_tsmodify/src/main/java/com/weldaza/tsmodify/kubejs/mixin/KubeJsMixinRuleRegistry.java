/*
 * Keeps runtime hook rules indexed both by dotted target class name and by generated id, and
 * dispatches calls to the matching active rule. Each registration adds a rule and then decides how
 * the target picks it up. If the target is already loaded and retransformable, it is queued for
 * flushPendingRetransforms; otherwise a one-shot transformer is installed. transform takes a
 * snapshot of the active rules and marks the target as in progress, which makes registrations for
 * that target throw until injection ends. Every shared map, set and flag is guarded by LOCK, while
 * rule callbacks and bytecode injection run outside it.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.kubejs.KubeJS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.objectweb.asm.tree.ClassNode;

/** Thread-safe registry of runtime mixin rules and immediate hook dispatch. */
public final class KubeJsMixinRuleRegistry {
    /**
     * Single monitor for all the collections and the flag below; methods copy what they need under
     * it and log or invoke afterwards where possible.
     */
    private static final Object LOCK = new Object();
    /**
     * Id counter; incrementAndGet makes the first id end in 1, and clear() never resets it, so ids
     * stay unique for the whole run.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();
    /**
     * Rules per target in registration order; remove() drops a target's entry once its list
     * empties, so present keys name targets that still hold rules.
     */
    private static final Map<String, List<AbstractKubeJsMixinRule>> RULES_BY_TARGET = new HashMap<>();
    /**
     * The invoke methods resolve their ruleId argument here.
     */
    private static final Map<String, AbstractKubeJsMixinRule> RULES_BY_ID = new HashMap<>();
    /**
     * Targets whose transform is running; register and registerForTesting throw for these.
     */
    private static final Set<String> TRANSFORMING_TARGETS = new HashSet<>();
    /**
     * Targets already warned about by reportTargetWithoutActiveRules; add() removes the entry so a
     * later rule-less load warns again.
     */
    private static final Set<String> REPORTED_TARGETS_WITHOUT_RULES = new HashSet<>();
    /**
     * Deduplicates reportRetransformUnavailable warnings until clear().
     */
    private static final Set<String> REPORTED_RETRANSFORM_UNAVAILABLE_TARGETS = new HashSet<>();
    /**
     * Already-loaded targets awaiting the next flushPendingRetransforms call.
     */
    private static final Set<String> PENDING_RETRANSFORM_TARGETS = new HashSet<>();
    /**
     * Targets that were unavailable or whose batch retransform returned false; read by
     * hasFailedRetransform.
     */
    private static final Set<String> RETRANSFORM_FAILED_TARGETS = new HashSet<>();
    /**
     * Limits the cache-clear notice to one log until clear() resets it.
     */
    private static boolean reportedCacheRetention;

    private KubeJsMixinRuleRegistry() {
    }

    /**
     * Overload for hooks that need no instruction target; passes null for it.
     */
    static KubeJsMixinRegistration register(String targetClass, String methodName, String methodDescriptor,
                                            KubeJsMixinHook hook, boolean cancellable, String source, int line,
                                            KubeJsMixinCallback callback) {
        return register(targetClass, methodName, methodDescriptor, hook, cancellable, null, source, line, callback);
    }

    /**
     * Validates, builds the rule outside the lock, then under the lock adds it and chooses
     * deferred retransform or transformer install. Any RuntimeException or LinkageError from that
     * choice removes the rule again and is rethrown, so a failed call leaves no rule behind.
     */
    static KubeJsMixinRegistration register(String targetClass, String methodName, String methodDescriptor,
                                            KubeJsMixinHook hook, boolean cancellable,
                                            KubeJsMixinInstructionTarget instructionTarget,
                                            String source, int line, KubeJsMixinCallback callback) {
        Objects.requireNonNull(hook, "KubeJS mixin hook cannot be null");
        Objects.requireNonNull(callback, "KubeJS mixin callback cannot be null");
        // Runs before newRule, so a rejected call does not consume an id.
        KubeJsMixinTargetPolicy.validate(targetClass, methodName, methodDescriptor, hook, cancellable, instructionTarget);

        KubeJsMixinScriptRule rule = newRule(targetClass, methodName, methodDescriptor, hook, cancellable,
                instructionTarget, source, line, callback);
        synchronized (LOCK) {
            // Checked under the same lock transform uses to set the mark, so a rule cannot slip in
            // between snapshot and injection.
            if (TRANSFORMING_TARGETS.contains(targetClass)) {
                throw new IllegalStateException(
                        "KubeJS mixin target is currently being transformed; register hooks before class loading: "
                                + targetClass);
            }
            // Added before the lookup and install, which is why the catch below has to undo it
            // with remove.
            add(rule);
            boolean pendingRetransform = false;
            try {
                // A null result, or a loaded class that cannot be retransformed, both fall through
                // to install.
                Class<?> loadedTarget = ModLauncherMixinTransformerInstaller.findLoadedTarget(targetClass);
                if (loadedTarget != null && KubeJsMixinRetransform.canRetransform(targetClass, loadedTarget)) {
                    // Already loaded and retransformable: defer instead of installing the one-shot transformer.
                    PENDING_RETRANSFORM_TARGETS.add(targetClass);
                    pendingRetransform = true;
                } else {
                    ModLauncherMixinTransformerInstaller.install(targetClass);
                }
            } catch (RuntimeException | LinkageError exception) {
                remove(rule);
                // Keep the target pending if an earlier registration for it is still active.
                if (pendingRetransform && !hasActiveRules(targetClass)) {
                    PENDING_RETRANSFORM_TARGETS.remove(targetClass);
                }
                throw exception;
            }
            // Logged while still holding the lock, so the rule count and target summary include
            // this rule.
            logRegistration(rule);
        }
        return new KubeJsMixinRegistration(rule);
    }

    static KubeJsMixinRegistration registerForTesting(String targetClass, String methodName, String methodDescriptor,
                                                      KubeJsMixinHook hook, boolean cancellable,
                                                      KubeJsMixinCallback callback) {
        return registerForTesting(targetClass, methodName, methodDescriptor, hook, cancellable, null, callback);
    }

    static KubeJsMixinRegistration registerForTesting(String targetClass, String methodName, String methodDescriptor,
                                                      KubeJsMixinHook hook, boolean cancellable,
                                                      KubeJsMixinInstructionTarget instructionTarget,
                                                      KubeJsMixinCallback callback) {
        Objects.requireNonNull(hook, "KubeJS mixin hook cannot be null");
        Objects.requireNonNull(callback, "KubeJS mixin callback cannot be null");
        KubeJsMixinTargetPolicy.validate(targetClass, methodName, methodDescriptor, hook, cancellable, instructionTarget);
        KubeJsMixinScriptRule rule = newRule(targetClass, methodName, methodDescriptor, hook, cancellable,
                instructionTarget, "test", 0, callback);
        synchronized (LOCK) {
            if (TRANSFORMING_TARGETS.contains(targetClass)) {
                throw new IllegalStateException(
                        "KubeJS mixin target is currently being transformed: " + targetClass);
            }
            add(rule);
        }
        return new KubeJsMixinRegistration(rule);
    }

    private static KubeJsMixinScriptRule newRule(String targetClass, String methodName, String methodDescriptor,
                                                 KubeJsMixinHook hook, boolean cancellable,
                                                 KubeJsMixinInstructionTarget instructionTarget, String source,
                                                 int line, KubeJsMixinCallback callback) {
        // Example: the third rule created in a run gets "tsmodify:kubejs:3".
        String id = "tsmodify:kubejs:" + NEXT_ID.incrementAndGet();
        // A null source is stored as "<unknown>"; the line number is kept as given.
        return new KubeJsMixinScriptRule(id, targetClass, methodName, methodDescriptor, hook, cancellable,
                instructionTarget, source == null ? "<unknown>" : source, line, callback);
    }

    /**
     * Caller must hold LOCK. Several rules for the same method may share one target list.
     */
    private static void add(AbstractKubeJsMixinRule rule) {
        RULES_BY_TARGET.computeIfAbsent(rule.targetClass(), ignored -> new ArrayList<>()).add(rule);
        RULES_BY_ID.put(rule.id(), rule);
        // Re-arms the one-time warning for this target now that it has a rule again.
        REPORTED_TARGETS_WITHOUT_RULES.remove(rule.targetClass());
    }

    /**
     * Caller must hold LOCK. The rule's own clear() runs before it is unlinked from both maps.
     */
    private static void remove(AbstractKubeJsMixinRule rule) {
        rule.clear();
        RULES_BY_ID.remove(rule.id());
        List<AbstractKubeJsMixinRule> rules = RULES_BY_TARGET.get(rule.targetClass());
        // No list means the target entry is already gone; the id entry was still removed above.
        if (rules == null) {
            return;
        }
        rules.remove(rule);
        // Dropping empty lists keeps targetSummary limited to targets that still have rules.
        if (rules.isEmpty()) {
            RULES_BY_TARGET.remove(rule.targetClass());
        }
    }

    /**
     * True only if at least one registered rule for the target reports isActive; rules that are
     * registered but inactive count as none.
     */
    static boolean hasActiveRules(String targetClass) {
        synchronized (LOCK) {
            List<AbstractKubeJsMixinRule> rules = RULES_BY_TARGET.get(targetClass);
            return rules != null
                    && rules.stream().anyMatch(AbstractKubeJsMixinRule::isActive);
        }
    }

    /**
     * Decides under the lock and logs outside it, warning at most once per target until add() or
     * clear() re-arms it.
     */
    static void reportTargetWithoutActiveRules(String targetClass) {
        boolean report;
        synchronized (LOCK) {
            List<AbstractKubeJsMixinRule> rules = RULES_BY_TARGET.get(targetClass);
            boolean hasActiveRules = rules != null
                    && rules.stream().anyMatch(AbstractKubeJsMixinRule::isActive);
            // The && short-circuits, so a target with an active rule is never marked; Set.add
            // returns false for a target already reported, which suppresses repeats.
            report = !hasActiveRules && REPORTED_TARGETS_WITHOUT_RULES.add(targetClass);
        }
        if (report) {
            KubeJS.LOGGER.warn("KubeJS mixin target {} is being defined without active rules; its hooks will not run. "
                    + "Rules were cleared, disabled, or registered too late before this one-shot class load.",
                    targetClass);
        }
    }

    /**
     * Returns whatever inject returns, or 0 when the target has no rules or none is active. The
     * node name must match the target once slashes become dots, e.g. "a/b/C" matches "a.b.C".
     */
    static int transform(String targetClass, ClassNode targetNode) {
        Objects.requireNonNull(targetClass, "KubeJS mixin target class cannot be null");
        Objects.requireNonNull(targetNode, "KubeJS mixin target class node cannot be null");
        if (targetNode.name == null || !targetClass.equals(targetNode.name.replace('/', '.'))) {
            // Refuse to rewrite a node that does not match the requested target.
            throw new KubeJsMixinTransformationException(
                    "KubeJS mixin registry received an unexpected class node for " + targetClass);
        }

        List<AbstractKubeJsMixinRule> rules;
        synchronized (LOCK) {
            List<AbstractKubeJsMixinRule> registeredRules = RULES_BY_TARGET.get(targetClass);
            // Returns before the in-progress mark is set, so nothing needs undoing.
            if (registeredRules == null || registeredRules.isEmpty()) {
                return 0;
            }
            // Injection runs outside the registry lock on a snapshot of the active rules.
            rules = registeredRules.stream().filter(AbstractKubeJsMixinRule::isActive).toList();
            // While this mark is held, register calls for this target throw IllegalStateException.
            TRANSFORMING_TARGETS.add(targetClass);
        }
        try {
            // Reached after the mark is set, so the finally block still clears it when the
            // snapshot is empty.
            if (rules.isEmpty()) {
                return 0;
            }
            return KubeJsMixinBytecodeInjector.inject(targetNode, rules);
        } finally {
            synchronized (LOCK) {
                TRANSFORMING_TARGETS.remove(targetClass);
            }
        }
    }

    /**
     * Like every invoke method, it does nothing when the id is unknown, is bound to another hook
     * kind, or is inactive; the result of the BEFORE callback is ignored here.
     */
    static void invokeBefore(String ruleId, Object receiver, Object[] arguments) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.BEFORE);
        if (rule != null) {
            rule.invoke(receiver, arguments, null);
        }
    }

    /**
     * Applied only when a non-null invocation reports cancellation, carrying the invocation's
     * return value; otherwise notApplied.
     */
    static KubeJsMixinRuntimeResult invokeCancellableBefore(String ruleId, Object receiver, Object[] arguments) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.BEFORE);
        if (rule == null) {
            return KubeJsMixinRuntimeResult.notApplied();
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, null);
        if (invocation == null || !invocation.isCancelled()) {
            return KubeJsMixinRuntimeResult.notApplied();
        }
        return KubeJsMixinRuntimeResult.applied(invocation.getReturnValue());
    }

    /**
     * Yields the invocation's current arguments, or the caller's own array when no rule matches or
     * the invocation is null.
     */
    static Object[] invokeModifyArgs(String ruleId, Object receiver, Object[] arguments) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.MODIFY_ARGS);
        if (rule == null) {
            return arguments;
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, null);
        return invocation == null ? arguments : invocation.currentArguments();
    }

    /**
     * Passes the method's return value to the callback; nothing is returned to the caller.
     */
    static void invokeAfter(String ruleId, Object receiver, Object[] arguments, Object returnValue) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.AFTER);
        if (rule != null) {
            rule.invoke(receiver, arguments, returnValue);
        }
    }

    /**
     * Falls back to the given returnValue when no rule matches or the invocation is null.
     */
    static Object invokeModifyReturnValue(String ruleId, Object receiver, Object[] arguments, Object returnValue) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.MODIFY_RETURN_VALUE);
        if (rule == null) {
            return returnValue;
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, returnValue);
        return invocation == null ? returnValue : invocation.getReturnValue();
    }

    /**
     * Unlike invokeCancellableBefore, any non-null invocation counts as applied, whether or not it
     * was cancelled.
     */
    static KubeJsMixinRuntimeResult invokeReplace(String ruleId, Object receiver, Object[] arguments) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.REPLACE);
        if (rule == null) {
            return KubeJsMixinRuntimeResult.notApplied();
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, null);
        return invocation == null ? KubeJsMixinRuntimeResult.notApplied()
                : KubeJsMixinRuntimeResult.applied(invocation.getReturnValue());
    }

    /**
     * Passes the intercepted instruction's receiver and arguments through the six-argument invoke,
     * with a null value.
     */
    static KubeJsMixinRuntimeResult invokeRedirect(String ruleId, Object receiver, Object[] arguments,
                                                   Object instructionReceiver, Object[] instructionArguments) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.REDIRECT);
        if (rule == null) {
            return KubeJsMixinRuntimeResult.notApplied();
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, null,
                instructionReceiver, instructionArguments, null);
        return invocation == null ? KubeJsMixinRuntimeResult.notApplied()
                : KubeJsMixinRuntimeResult.applied(invocation.getReturnValue());
    }

    /**
     * Returns the invocation's value, or the incoming value unchanged when no rule matches or the
     * invocation is null.
     */
    static Object invokeModifyArg(String ruleId, Object receiver, Object[] arguments, Object instructionReceiver,
                                  Object[] instructionArguments, Object value) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.MODIFY_ARG);
        if (rule == null) {
            return value;
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, null,
                instructionReceiver, instructionArguments, value);
        return invocation == null ? value : invocation.getValue();
    }

    /**
     * Same as invokeModifyArg but without instruction receiver or arguments.
     */
    static Object invokeModifyVariable(String ruleId, Object receiver, Object[] arguments, Object value) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.MODIFY_VARIABLE);
        if (rule == null) {
            return value;
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, null, null, null, value);
        return invocation == null ? value : invocation.getValue();
    }

    /**
     * All three checks happen under the lock, but the returned rule is invoked after it is
     * released, so it can be cleared between lookup and call.
     */
    private static AbstractKubeJsMixinRule findActiveRule(String ruleId, KubeJsMixinHook hook) {
        synchronized (LOCK) {
            AbstractKubeJsMixinRule rule = RULES_BY_ID.get(ruleId);
            return rule != null && rule.hook() == hook && rule.isActive() ? rule : null;
        }
    }

    /**
     * Drops every rule and all bookkeeping, including in-progress marks; the id counter keeps
     * counting. The count is taken first so the log appears only when rules existed.
     */
    public static void clear() {
        int clearedRuleCount;
        synchronized (LOCK) {
            clearedRuleCount = RULES_BY_ID.size();
            RULES_BY_ID.values().forEach(AbstractKubeJsMixinRule::clear);
            RULES_BY_ID.clear();
            RULES_BY_TARGET.clear();
            TRANSFORMING_TARGETS.clear();
            REPORTED_TARGETS_WITHOUT_RULES.clear();
            REPORTED_RETRANSFORM_UNAVAILABLE_TARGETS.clear();
            PENDING_RETRANSFORM_TARGETS.clear();
            RETRANSFORM_FAILED_TARGETS.clear();
            reportedCacheRetention = false;
        }
        if (clearedRuleCount > 0) {
            KubeJS.LOGGER.info("Cleared {} KubeJS mixin rule(s) after an explicit registry reset; "
                    + "transformed classes remain unchanged.", clearedRuleCount);
        }
    }

    /** Observe KubeJS cache clearing without letting it undo one-shot mixin side effects. */
    public static void onKubeJsCacheClear() {
        // Logs only when rules exist and no notice has been given since the last clear(); counts
        // are gathered under the lock and logged outside it. Rules, pending targets and failed
        // targets are left intact.
        int ruleCount;
        String targets;
        int pendingCount;
        int failedCount;
        synchronized (LOCK) {
            if (RULES_BY_ID.isEmpty() || reportedCacheRetention) {
                return;
            }
            ruleCount = RULES_BY_ID.size();
            targets = targetSummary();
            pendingCount = PENDING_RETRANSFORM_TARGETS.size();
            failedCount = RETRANSFORM_FAILED_TARGETS.size();
            reportedCacheRetention = true;
        }
        KubeJS.LOGGER.info("KubeJS cleared general caches; retaining {} KubeJS mixin rule(s) for delayed class loads: {}. "
                        + "Pending retransform target(s): {}; failed retransform target(s): {}. "
                        + "Restart the game to change these registrations.",
                ruleCount, targets, pendingCount, failedCount);
    }

    /**
     * Copies the pending set, resolves and classifies each target outside the lock, and
     * retransforms every eligible class in one batch. It then drains that copy from the pending
     * set and records failures.
     */
    public static void flushPendingRetransforms() {
        List<String> pendingTargets;
        synchronized (LOCK) {
            if (PENDING_RETRANSFORM_TARGETS.isEmpty()) {
                return;
            }
            // Targets queued after this copy are kept, since removeAll below only removes the
            // copied names; they wait for the next flush.
            pendingTargets = new ArrayList<>(PENDING_RETRANSFORM_TARGETS);
        }

        // Resolving loaded classes touches ClassLoader state and can throw; keep each target independent.
        List<String> retransformableTargets = new ArrayList<>();
        List<Class<?>> retransformableClasses = new ArrayList<>();
        Map<String, String> unavailableTargets = new LinkedHashMap<>();
        for (String targetClass : pendingTargets) {
            Class<?> loadedTarget;
            try {
                // A lookup failure marks only this target unavailable, with the exception text as
                // the reason, and the loop moves on.
                loadedTarget = ModLauncherMixinTransformerInstaller.findLoadedTarget(targetClass);
            } catch (RuntimeException | LinkageError failure) {
                unavailableTargets.put(targetClass, "the loaded class could not be resolved: " + failure);
                continue;
            }
            // canRetransform may receive a null class here when the target is not loaded.
            if (KubeJsMixinRetransform.canRetransform(targetClass, loadedTarget)) {
                retransformableTargets.add(targetClass);
                retransformableClasses.add(loadedTarget);
            } else {
                unavailableTargets.put(targetClass, KubeJsMixinRetransform.retransformUnavailableReason(loadedTarget));
            }
        }
        // Short-circuits: with no eligible targets, or when trackTargets returns false,
        // retransformAll is never called and the result is false.
        boolean retransformed = !retransformableTargets.isEmpty()
                && KubeJsMixinRetransform.trackTargets(retransformableTargets)
                && KubeJsMixinRetransform.retransformAll(retransformableClasses.toArray(new Class<?>[0]));

        synchronized (LOCK) {
            PENDING_RETRANSFORM_TARGETS.removeAll(pendingTargets);
            // Unavailable targets are marked failed whatever the batch outcome.
            RETRANSFORM_FAILED_TARGETS.addAll(unavailableTargets.keySet());
            if (!retransformed) {
                // The batch reports a single result, so a false result marks every eligible target
                // as failed together.
                RETRANSFORM_FAILED_TARGETS.addAll(retransformableTargets);
            }
        }
        // Warnings are emitted outside the lock; each target is warned about at most once until
        // clear().
        unavailableTargets.forEach(KubeJsMixinRuleRegistry::reportRetransformUnavailable);

        // With nothing eligible, no summary line is logged.
        if (!retransformableTargets.isEmpty()) {
            if (retransformed) {
                KubeJS.LOGGER.info("Retransformed {} already-loaded KubeJS mixin target(s): {}",
                        retransformableTargets.size(), String.join(", ", retransformableTargets));
            } else {
                KubeJS.LOGGER.error("Could not retransform {} already-loaded KubeJS mixin target(s): {}; "
                                + "their registered hooks will not run",
                        retransformableTargets.size(), String.join(", ", retransformableTargets));
            }
        }
    }

    /**
     * Set.add under the lock makes repeated reports for the same target silent until clear()
     * empties the set.
     */
    static void reportRetransformUnavailable(String targetClass, String reason) {
        boolean report;
        synchronized (LOCK) {
            report = REPORTED_RETRANSFORM_UNAVAILABLE_TARGETS.add(targetClass);
        }
        if (report) {
            KubeJS.LOGGER.warn("KubeJS mixin target {} is already defined but will not be retransformed: {}. "
                            + "Its registered hooks will not run.", targetClass, reason);
        }
    }

    static boolean hasFailedRetransform(String targetClass) {
        synchronized (LOCK) {
            return RETRANSFORM_FAILED_TARGETS.contains(targetClass);
        }
    }

    /**
     * Called from register while LOCK is held, which targetSummary and the RULES_BY_ID size rely
     * on.
     */
    private static void logRegistration(KubeJsMixinScriptRule rule) {
        KubeJS.LOGGER.info("Registered KubeJS mixin rule {} for {}#{}{} ({}). {} rule(s) target: {}. "
                        + "Registrations remain active until the game restarts.",
                rule.id(), rule.targetClass(), rule.methodName(), rule.methodDescriptor(),
                rule.hook().displayName(), RULES_BY_ID.size(), targetSummary());
    }

    private static String targetSummary() {
        return RULES_BY_TARGET.keySet().stream()
                .sorted()
                .reduce((left, right) -> left + ", " + right)
                .orElse("<none>");
    }
}
