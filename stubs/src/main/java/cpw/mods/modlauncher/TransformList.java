// Stand-in for ModLauncher: the transformers of one label type, by target.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.ITransformer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TransformList<T> {
    /**
     * This stub has no addTransformer, which ModLauncher's TransformList has.
     */
    private final Map<TransformTargetLabel, List<ITransformer<T>>> transformers = new ConcurrentHashMap<>();

    List<ITransformer<T>> getTransformersForLabel(TransformTargetLabel label) {
        return transformers.getOrDefault(label, List.of());
    }
}
