// Stand-in for Minecraft (with Forge's addition): a fluid, which Forge gives a FluidType.
package net.minecraft.world.level.material;

import net.minecraftforge.fluids.FluidType;

public abstract class Fluid {
    public abstract FluidType getFluidType();
}
