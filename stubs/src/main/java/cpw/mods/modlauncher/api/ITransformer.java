// Stand-in for ModLauncher: a transformer of one kind of node (here CLASS targets, as ClassNode).
package cpw.mods.modlauncher.api;

import java.util.Set;

public interface ITransformer<T> {
    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    Set<Target> targets();

    /**
     * Only CLASS in this stub; ModLauncher's TargetType also has METHOD and FIELD.
     */
    enum TargetType { CLASS }

    final class Target {
        private final String className;
        private final TargetType targetType;

        private Target(String className, TargetType targetType) {
            this.className = className;
            this.targetType = targetType;
        }

        public static Target targetClass(String className) {
            return new Target(className, TargetType.CLASS);
        }

        public String getClassName() {
            return className;
        }

        public TargetType getTargetType() {
            return targetType;
        }
    }
}
