/*
 * Gives each KubeJS-built fluid pair one shared Forge FluidType and registers that type under the
 * source fluid's ID. It listens on the mod bus at lowest priority for two registry events. On the
 * fluid registry event it binds the source fluid's type onto both source and flowing fluids. On
 * the fluid type registry event it binds again and registers the type. Builders come fresh from
 * RegistryInfo.FLUID on each call, filtered to non-dummy FluidBuilders. Every inconsistency ends
 * in an IllegalStateException rather than a partly bound pair: a half-registered pair, a wrong
 * registry ID, a missing holder hook, or an ID already held by another type.
 */
package com.weldaza.tsmodify.kubejs.fluid;

import dev.latvian.mods.kubejs.fluid.FluidBuilder;
import dev.latvian.mods.kubejs.registry.BuilderBase;
import dev.latvian.mods.kubejs.registry.RegistryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "tsmodify", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KubeJSFluidTypeRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("TS Modify");

    private KubeJSFluidTypeRegistry() {
    }

    /**
     * Lowest priority makes this listener run after the other listeners of the same registry
     * event, so the KubeJS fluids it reads are already registered.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegister(RegisterEvent event) {
        if (event.getRegistryKey().equals(ForgeRegistries.Keys.FLUIDS)) {
            bindSharedFluidTypes();
        } else if (event.getRegistryKey().equals(ForgeRegistries.Keys.FLUID_TYPES)) {
            registerFluidTypes(event);
        }
    }

    /**
     * Filters any builder collection down to non-dummy FluidBuilders and returns an immutable
     * list, so later iteration is unaffected if the source collection changes.
     */
    static List<FluidBuilder> findSourceBuilders(Iterable<? extends BuilderBase<?>> builders) {
        List<FluidBuilder> sourceBuilders = new ArrayList<>();
        for (BuilderBase<?> builder : builders) {
            if (isSourceBuilderType(builder.getClass(), builder.dummyBuilder)) {
                sourceBuilders.add((FluidBuilder) builder);
            }
        }
        return List.copyOf(sourceBuilders);
    }

    /**
     * True only for a FluidBuilder type that is not a dummy; for example a FluidBuilder subclass
     * flagged as dummy gives false, and any non-fluid builder gives false whatever the flag.
     */
    static boolean isSourceBuilderType(Class<?> builderType, boolean dummyBuilder) {
        return FluidBuilder.class.isAssignableFrom(builderType) && !dummyBuilder;
    }

    /**
     * Only counts and logs the pairs; builders whose fluids both do not exist yet return null and
     * are skipped silently.
     */
    private static void bindSharedFluidTypes() {
        int bound = 0;
        for (FluidBuilder builder : findSourceBuilders(RegistryInfo.FLUID.objects.values())) {
            if (bindSharedFluidType(builder) != null) {
                bound++;
            }
        }
        if (bound > 0) {
            LOGGER.debug("Bound {} KubeJS source/flowing fluid pair(s) to shared Forge fluid types", bound);
        }
    }

    /**
     * Binds each pair, then registers its shared type only if the ID is free, and verifies the
     * result in both directions.
     */
    private static void registerFluidTypes(RegisterEvent event) {
        IForgeRegistry<FluidType> fluidTypeRegistry = event.getForgeRegistry();
        // A missing Forge registry is fatal because the lookups below cannot work without one.
        if (fluidTypeRegistry == null) {
            throw new IllegalStateException("Forge fluid type RegisterEvent did not expose a Forge registry");
        }

        int registered = 0;
        for (FluidBuilder builder : findSourceBuilders(RegistryInfo.FLUID.objects.values())) {
            FluidType fluidType = bindSharedFluidType(builder);
            if (fluidType == null) {
                continue;
            }
            FluidType existing = fluidTypeRegistry.getValue(builder.id);
            // The same type already present under this ID is accepted and neither registered again
            // nor counted; a different type under the ID is a conflict.
            if (existing != null && existing != fluidType) {
                throw new IllegalStateException("Cannot register KubeJS fluid type '" + builder.id
                        + "': that Forge fluid type ID is already occupied");
            }
            if (existing == null) {
                event.register(ForgeRegistries.Keys.FLUID_TYPES, builder.id, () -> fluidType);
                registered++;
            }
            // Checks both lookups, ID to type and type back to ID, so a type that Forge stored
            // under another key is also rejected.
            if (fluidTypeRegistry.getValue(builder.id) != fluidType || !builder.id.equals(fluidTypeRegistry.getKey(fluidType))) {
                throw new IllegalStateException("Forge did not retain KubeJS fluid type '" + builder.id
                        + "' under its source fluid ID");
            }
        }
        if (registered > 0) {
            LOGGER.info("Registered {} KubeJS fluid type(s) in {}", registered, ForgeRegistries.Keys.FLUID_TYPES.m_135782_());
        }
    }

    /**
     * Returns null when neither fluid exists yet, so callers can skip that builder. Otherwise it
     * either returns the type now shared by both fluids or throws.
     */
    private static FluidType bindSharedFluidType(FluidBuilder builder) {
        FlowingFluid source = (FlowingFluid) builder.get();
        FlowingFluid flowing = (FlowingFluid) builder.flowingFluid.get();
        if (source == null && flowing == null) {
            return null;
        }
        // Exactly one fluid missing means the pair was left half-built, which is treated as fatal
        // rather than skipped.
        if (source == null || flowing == null) {
            throw new IllegalStateException("KubeJS fluid pair '" + builder.id
                    + "' was only partially registered before Forge fluid types");
        }
        requireRegisteredFluid(builder.id, source);
        requireRegisteredFluid(builder.flowingFluid.id, flowing);

        // The source and flowing variants share the source fluid's FluidType.
        FluidType sharedFluidType = Objects.requireNonNull(source.getFluidType(),
                () -> "KubeJS source fluid '" + builder.id + "' returned a null Forge fluid type");
        // Both holders are resolved before either setter runs, so a missing hook on the flowing
        // fluid throws before the source fluid is changed.
        RegisteredFluidTypeHolder sourceHolder = requireHolder(builder.id, source);
        RegisteredFluidTypeHolder flowingHolder = requireHolder(builder.flowingFluid.id, flowing);
        sourceHolder.tsmodify$setRegisteredFluidType(sharedFluidType);
        flowingHolder.tsmodify$setRegisteredFluidType(sharedFluidType);
        // Reads the type back through getFluidType to confirm that the holder setting is what both
        // fluids now report.
        if (source.getFluidType() != sharedFluidType || flowing.getFluidType() != sharedFluidType) {
            throw new IllegalStateException("KubeJS fluid pair '" + builder.id
                    + "' did not retain TS Modify's shared registered fluid type");
        }
        return sharedFluidType;
    }

    /**
     * Throws unless the fluid is registered in the Forge fluid registry under exactly the
     * builder's ID; an unregistered fluid gives a null actual ID and fails here too.
     */
    private static void requireRegisteredFluid(ResourceLocation expectedId, FlowingFluid fluid) {
        ResourceLocation actualId = ForgeRegistries.FLUIDS.getKey(fluid);
        if (!expectedId.equals(actualId)) {
            throw new IllegalStateException("KubeJS fluid '" + expectedId
                    + "' was not available in minecraft:fluid before Forge fluid types (actual ID: " + actualId + ")");
        }
    }

    /**
     * The holder interface only exists on the fluid when the named mixin was applied, so its
     * absence is reported as a setup error.
     */
    private static RegisteredFluidTypeHolder requireHolder(ResourceLocation id, FlowingFluid fluid) {
        if (fluid instanceof RegisteredFluidTypeHolder holder) {
            return holder;
        }
        throw new IllegalStateException("KubeJS fluid '" + id
                + "' does not expose TS Modify's registered fluid type hook; ArchitecturyFlowingFluidMixin was not applied");
    }
}
