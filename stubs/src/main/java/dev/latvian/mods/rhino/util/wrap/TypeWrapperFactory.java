// Stand-in for KubeJS's Rhino fork: turns a script value into a Java type.
package dev.latvian.mods.rhino.util.wrap;

import dev.latvian.mods.rhino.Context;

@FunctionalInterface
public interface TypeWrapperFactory<T> {
    T wrap(Context context, Object from);
}
