// Stand-in for Forge: the type of a fluid (its properties), kept in forge:fluid_type.
package net.minecraftforge.fluids;

/**
 * Built with no arguments here; Forge's FluidType is built from FluidType.Properties.
 */
public class FluidType {
}
