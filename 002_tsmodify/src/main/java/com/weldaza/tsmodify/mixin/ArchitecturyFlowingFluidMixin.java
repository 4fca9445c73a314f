/*
 * Gives each Architectury flowing fluid a slot for a FluidType, filled through
 * RegisteredFluidTypeHolder. Whenever that slot holds a value, getFluidType answers from it and
 * the original body is skipped.
 */
package com.weldaza.tsmodify.mixin;

import com.weldaza.tsmodify.kubejs.fluid.RegisteredFluidTypeHolder;

import dev.architectury.core.fluid.ArchitecturyFlowingFluid;

import net.minecraftforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ArchitecturyFlowingFluid.class, remap = false)
public abstract class ArchitecturyFlowingFluidMixin implements RegisteredFluidTypeHolder {
    @Unique
    private FluidType tsmodify$registeredFluidType;

    /**
     * Passing null hands getFluidType back to the fluid's own result.
     */
    @Override
    public void tsmodify$setRegisteredFluidType(FluidType fluidType) {
        tsmodify$registeredFluidType = fluidType;
    }

    /**
     * Until KubeJSFluidTypeRegistry sets the shared type, the fluid keeps returning its own.
     */
    @Inject(method = "getFluidType", at = @At("HEAD"), cancellable = true, remap = false)
    private void tsmodify$returnRegisteredFluidType(CallbackInfoReturnable<FluidType> callback) {
        if (tsmodify$registeredFluidType != null) {
            callback.setReturnValue(tsmodify$registeredFluidType);
        }
    }
}
