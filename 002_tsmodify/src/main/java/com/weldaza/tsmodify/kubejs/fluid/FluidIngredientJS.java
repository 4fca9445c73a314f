/*
 * Tests whether a given fluid ID belongs to the same Forge fluid type as the stored ID, resolving
 * both IDs through the Forge fluid registry on every call.
 */
package com.weldaza.tsmodify.kubejs.fluid;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Script-facing fluid ingredient bound as FluidIngredient: FluidIngredient.of(id) accepts that
 * fluid, its source and flowing forms alike.
 */
public final class FluidIngredientJS {
    private final ResourceLocation id;

    private FluidIngredientJS(ResourceLocation id) {
        this.id = id;
    }

    /**
     * The ID is looked up on each test, so a startup script may name a fluid that is registered
     * later.
     */
    public static FluidIngredientJS of(String id) {
        // The text is parsed into a ResourceLocation here, so a malformed ID fails in of() rather
        // than in test().
        return new FluidIngredientJS(new ResourceLocation(id));
    }

    /**
     * Compares Forge fluid types, which KubeJSFluidTypeRegistry makes one shared instance for a
     * KubeJS source and flowing pair; an ID that names no registered fluid never matches.
     */
    public boolean test(String fluidId) {
        Fluid fluid = ForgeRegistries.FLUIDS.getValue(id);
        Fluid other = ForgeRegistries.FLUIDS.getValue(new ResourceLocation(fluidId));
        // Example: with the stored ID naming water, testing flowing water gives true, since both
        // fluids share one water type.
        return fluid != null && other != null && fluid.getFluidType() == other.getFluidType();
    }
}
