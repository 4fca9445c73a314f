// Stand-in for Architectury: the class of KubeJS's fluids on Forge; each fluid makes its own FluidType.
package dev.architectury.core.fluid;

import net.minecraft.world.level.material.FlowingFluid;
import net.minecraftforge.fluids.FluidType;

public class ArchitecturyFlowingFluid extends FlowingFluid {
    private final FluidType fluidType = new FluidType();

    @Override
    public FluidType getFluidType() {
        return fluidType;
    }
}
