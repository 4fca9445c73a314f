// Stand-in for KubeJS: the event a startup script gets from StartupEvents.registry, to declare objects.
package dev.latvian.mods.kubejs.registry;

public class RegistryEventJS {
    private final RegistryInfo registry;

    public RegistryEventJS(RegistryInfo registry) {
        this.registry = registry;
    }

    public BuilderBase<?> create(String id) {
        return registry.create(id);
    }
}
