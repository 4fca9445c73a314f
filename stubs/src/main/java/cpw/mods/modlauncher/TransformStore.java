// Stand-in for ModLauncher: the store of transformers that the class loader runs.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.ITransformer;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

public final class TransformStore {
    private final EnumMap<TransformTargetLabel.LabelType, TransformList<?>> transformers =
        new EnumMap<>(TransformTargetLabel.LabelType.class);
    // Internal names of the classes that have transformers; not final, as the mod swaps in a concurrent set.
    private Set<String> classNeedsTransforming = new HashSet<>();

    public TransformStore() {
        // Only a CLASS list is made here; ModLauncher's store also keeps METHOD and FIELD lists.
        transformers.put(TransformTargetLabel.LabelType.CLASS, new TransformList<ClassNode>());
    }

    boolean needsTransforming(String internalName) {
        return classNeedsTransforming.contains(internalName);
    }

    @SuppressWarnings("unchecked")
    List<ITransformer<ClassNode>> classTransformers(String className) {
        TransformList<ClassNode> list = (TransformList<ClassNode>) transformers.get(TransformTargetLabel.LabelType.CLASS);
        return list.getTransformersForLabel(new TransformTargetLabel(className));
    }
}
