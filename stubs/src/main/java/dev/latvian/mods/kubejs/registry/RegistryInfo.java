// Stand-in for KubeJS: the builders that scripts declared for a registry; registers their objects on Forge's RegisterEvent.
package dev.latvian.mods.kubejs.registry;

import dev.latvian.mods.kubejs.fluid.FluidBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class RegistryInfo {
    public static final RegistryInfo FLUID = new RegistryInfo("fluid", FluidBuilder::new);

    public final String name;
    public final Map<ResourceLocation, BuilderBase<?>> objects = new LinkedHashMap<>();
    private final Function<ResourceLocation, BuilderBase<?>> factory;

    private RegistryInfo(String name, Function<ResourceLocation, BuilderBase<?>> factory) {
        this.name = name;
        this.factory = factory;
    }

    public static RegistryInfo of(String name) {
        // Any name but fluid throws in this stub; KubeJS has infos for every game registry.
        if (!FLUID.name.equals(name)) {
            throw new IllegalArgumentException("Unknown registry: " + name);
        }
        return FLUID;
    }

    BuilderBase<?> create(String id) {
        BuilderBase<?> builder = factory.apply(new ResourceLocation(id));
        objects.put(builder.id, builder);
        if (builder instanceof FluidBuilder fluid) {
            objects.put(fluid.flowingFluid.id, fluid.flowingFluid);
        }
        return builder;
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        for (BuilderBase<?> builder : FLUID.objects.values()) {
            event.register(ForgeRegistries.Keys.FLUIDS, builder.id, () -> (Fluid) builder.createAndKeep());
        }
    }
}
