// Stand-in for Architectury: the class of KubeJS's fluids on Forge; each fluid makes its own FluidType.
package dev.architectury.core.fluid;

import net.minecraft.world.level.material.FlowingFluid;
import net.minecraftforge.fluids.FluidType;

public class ArchitecturyFlowingFluid extends FlowingFluid {
    private final boolean source;
    private final FluidType fluidType = new FluidType();

    public ArchitecturyFlowingFluid(boolean source) {
        this.source = source;
    }

    public boolean isSource() {
        return source;
    }

    @Override
    public FluidType getFluidType() {
        return fluidType;
    }
}
