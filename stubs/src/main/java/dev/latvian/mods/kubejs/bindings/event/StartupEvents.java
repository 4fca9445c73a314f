// Stand-in for KubeJS: StartupEvents of startup scripts (registry only).
package dev.latvian.mods.kubejs.bindings.event;

import dev.latvian.mods.kubejs.registry.RegistryEventJS;
import dev.latvian.mods.kubejs.registry.RegistryInfo;

import java.util.function.Consumer;

public final class StartupEvents {
    private StartupEvents() {
    }

    public static void registry(String registry, Consumer<RegistryEventJS> handler) {
        // This stub runs the handler at once; KubeJS stores it until the registry event fires.
        handler.accept(new RegistryEventJS(RegistryInfo.of(registry)));
    }
}
