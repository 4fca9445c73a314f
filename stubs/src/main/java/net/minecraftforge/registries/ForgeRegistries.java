// Stand-in for Forge: the registries the mod uses (minecraft:fluid, forge:fluid_type) and their keys.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidType;

public final class ForgeRegistries {
    /**
     * Both start empty here, with no vanilla fluids such as water or lava.
     */
    public static final IForgeRegistry<Fluid> FLUIDS = new SimpleRegistry<>();
    public static final IForgeRegistry<FluidType> FLUID_TYPES = new SimpleRegistry<>();

    private ForgeRegistries() {
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Fluid>> FLUIDS =
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "fluid"));
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
            ResourceKey.createRegistryKey(new ResourceLocation("forge", "fluid_type"));

        private Keys() {
        }
    }

    private static final class SimpleRegistry<V> implements IForgeRegistry<V> {
        private final Map<ResourceLocation, V> values = new HashMap<>();
        private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

        @Override
        public synchronized V getValue(ResourceLocation key) {
            return values.get(key);
        }

        @Override
        public synchronized ResourceLocation getKey(V value) {
            return keys.get(value);
        }

        @Override
        public synchronized void register(ResourceLocation key, V value) {
            if (values.containsKey(key) || keys.containsKey(value)) {
                throw new IllegalStateException("Duplicate registration of " + key);
            }
            values.put(key, value);
            keys.put(value, key);
        }
    }
}
