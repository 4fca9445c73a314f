// Stand-in for ModLauncher: a service that offers transformers.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    /**
     * No exception is declared here; ModLauncher's onLoad throws IncompatibleEnvironmentException.
     */
    void onLoad(IEnvironment environment, Set<String> otherServices);

    @SuppressWarnings("rawtypes")
    List<ITransformer> transformers();
}
