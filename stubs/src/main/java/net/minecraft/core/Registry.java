// Stand-in for Minecraft: a registry, here only the type argument of registry keys.
package net.minecraft.core;

/**
 * Empty here, unlike Minecraft's Registry, which maps ids to values.
 */
public interface Registry<T> {
}
