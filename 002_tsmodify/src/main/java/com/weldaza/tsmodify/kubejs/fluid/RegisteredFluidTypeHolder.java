package com.weldaza.tsmodify.kubejs.fluid;

import net.minecraftforge.fluids.FluidType;

/**
 * Added to Architectury's flowing fluids by ArchitecturyFlowingFluidMixin, so that a KubeJS source
 * and flowing fluid pair can be given one shared registered FluidType.
 */
public interface RegisteredFluidTypeHolder {
    /**
     * Afterwards getFluidType() returns this instance; setting the same instance again changes
     * nothing.
     */
    void tsmodify$setRegisteredFluidType(FluidType fluidType);
}
