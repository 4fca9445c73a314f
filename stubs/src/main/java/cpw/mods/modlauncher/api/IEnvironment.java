// Stand-in for ModLauncher: the launcher's environment properties.
package cpw.mods.modlauncher.api;

import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    Optional<String> getProperty(String key);

    final class Keys {
        /**
         * A plain string here; ModLauncher's supplier gives a typed key.
         */
        public static final Supplier<String> MLIMPL_VERSION = () -> "mlimplversion";

        private Keys() {
        }
    }
}
