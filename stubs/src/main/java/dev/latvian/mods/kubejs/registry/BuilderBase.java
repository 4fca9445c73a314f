// Stand-in for KubeJS: what a script declares in a registry; the object is made when the registry is filled.
package dev.latvian.mods.kubejs.registry;

import net.minecraft.resources.ResourceLocation;

public abstract class BuilderBase<T> {
    public final ResourceLocation id;
    public boolean dummyBuilder;
    private T object;

    protected BuilderBase(ResourceLocation id) {
        this.id = id;
    }

    public abstract T createObject();

    public T get() {
        return object;
    }

    T createAndKeep() {
        object = createObject();
        return object;
    }
}
