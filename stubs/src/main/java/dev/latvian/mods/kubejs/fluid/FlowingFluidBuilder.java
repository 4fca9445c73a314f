// Stand-in for KubeJS: the flowing form of a declared fluid.
package dev.latvian.mods.kubejs.fluid;

import dev.architectury.core.fluid.ArchitecturyFlowingFluid;
import dev.latvian.mods.kubejs.registry.BuilderBase;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public class FlowingFluidBuilder extends BuilderBase<Fluid> {
    public FlowingFluidBuilder(ResourceLocation id) {
        super(id);
    }

    /**
     * KubeJS makes ArchitecturyFlowingFluid.Flowing here, not the base class.
     */
    @Override
    public Fluid createObject() {
        return new ArchitecturyFlowingFluid();
    }
}
