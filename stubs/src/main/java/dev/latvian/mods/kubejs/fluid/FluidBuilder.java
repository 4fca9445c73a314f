// Stand-in for KubeJS: a fluid a script declares; its flowing form has its own builder.
package dev.latvian.mods.kubejs.fluid;

import dev.architectury.core.fluid.ArchitecturyFlowingFluid;
import dev.latvian.mods.kubejs.registry.BuilderBase;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public class FluidBuilder extends BuilderBase<Fluid> {
    public final FlowingFluidBuilder flowingFluid;

    public FluidBuilder(ResourceLocation id) {
        super(id);
        flowingFluid = new FlowingFluidBuilder(new ResourceLocation(id.getNamespace(), "flowing_" + id.getPath()));
    }

    @Override
    public Fluid createObject() {
        return new ArchitecturyFlowingFluid();
    }
}
