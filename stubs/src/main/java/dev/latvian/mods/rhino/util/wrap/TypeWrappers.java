// Stand-in for KubeJS's Rhino fork: the wrappers that convert script values to Java types.
package dev.latvian.mods.rhino.util.wrap;

import dev.latvian.mods.rhino.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypeWrappers {
    private final Map<Class<?>, TypeWrapperFactory<?>> wrappers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> target, TypeWrapperFactory<T> factory) {
        wrappers.put(target, factory);
    }

    public TypeWrapperFactory<?> getWrapperFactory(Class<?> target) {
        return wrappers.get(target);
    }
}
