/*
 * Gives a script a narrow handle on one rule: it can read the rule's id and active state and clear
 * the rule, but it never reaches the rule object itself.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import java.util.Objects;

/** The script's handle on one registered hook. */
public final class KubeJsMixinRegistration {
    private final AbstractKubeJsMixinRule rule;

    /**
     * Only code in this package creates handles, and the rule must not be null.
     */
    KubeJsMixinRegistration(AbstractKubeJsMixinRule rule) {
        this.rule = Objects.requireNonNull(rule, "KubeJS mixin rule cannot be null");
    }

    public String getId() {
        return rule.id();
    }

    public boolean isActive() {
        return rule.isActive();
    }

    /** The patched bytecode stays, but from now on it calls nothing and the method runs as before. */
    public void disable() {
        rule.clear();
    }
}
