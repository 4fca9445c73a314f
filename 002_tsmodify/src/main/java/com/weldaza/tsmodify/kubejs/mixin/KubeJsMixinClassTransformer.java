/*
 * Connects ModLauncher to the rule registry for one class name. targets names that class and
 * castVote always answers YES. transform runs when the class is defined, hands the ClassNode to
 * the registry and logs how many rules went in.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import dev.latvian.mods.kubejs.KubeJS;

import java.util.Objects;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

/** ModLauncher CLASS transformer that injects the registry's rules when the target is first defined. */
final class KubeJsMixinClassTransformer implements ITransformer<ClassNode> {
    private final String targetClass;

    KubeJsMixinClassTransformer(String targetClass) {
        this.targetClass = Objects.requireNonNull(targetClass, "KubeJS mixin target class cannot be null");
    }

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // With no active rules the registry's report method is called and the node is returned
        // untouched.
        if (!KubeJsMixinRuleRegistry.hasActiveRules(targetClass)) {
            KubeJsMixinRuleRegistry.reportTargetWithoutActiveRules(targetClass);
            return input;
        }
        // The registry changes the node in place, so the same input object is returned.
        int injectedRules = KubeJsMixinRuleRegistry.transform(targetClass, input);
        KubeJS.LOGGER.info("KubeJS mixin injected {} rule(s) into {}", injectedRules, targetClass);
        return input;
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target> targets() {
        return Set.of(Target.targetClass(targetClass));
    }
}
