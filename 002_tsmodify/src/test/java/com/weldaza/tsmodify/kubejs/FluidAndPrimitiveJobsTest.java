/*
 * Runs one startup script and one server script per game in a separate JVM and reads the log. It
 * checks how KubeJS fluids become Forge fluid types, and how the fluid ingredient and primitive
 * bindings convert values. Passing runs expect exit 0; refused registrations must end the start
 * with exit 1 and a specific message.
 */
package com.weldaza.tsmodify.kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldaza.tsmodify.GameRun;

import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.rhino.util.wrap.TypeWrappers;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FluidAndPrimitiveJobsTest {
    /**
     * Prelude that gives scripts the Forge registries and id, which builds the location
     * kubejs:<path>.
     */
    private static final String FORGE = """
            const Forge = Packages.net.minecraftforge.registries.ForgeRegistries
            const id = path => new Packages.net.minecraft.resources.ResourceLocation('kubejs:' + path)
            """;

    @Test
    void fluidPairSharesOneRegisteredTypeThatASecondBindingLeavesAlone(@TempDir Path game) throws Exception {
        // The server script fires a second RegisterEvent for fluid types on the mod bus. 'again
        // true' means the still and flowing fluids still share the very same type object, and the
        // registry still returns that object.
        String output = run(game, FORGE + """
                StartupEvents.registry('fluid', event => { event.create('kubejs:example_fluid') })
                """, FORGE + """
                const type = Forge.FLUID_TYPES.getValue(id('example_fluid'))
                const shared = () => Forge.FLUIDS.getValue(id('example_fluid')).getFluidType() === type
                    && Forge.FLUIDS.getValue(id('flowing_example_fluid')).getFluidType() === type
                console.info('shared ' + shared())
                Packages.net.minecraftforge.fml.ModLoader.MOD_BUS.post(new Packages.net.minecraftforge.registries.RegisterEvent(
                    Forge.Keys.FLUID_TYPES, Forge.FLUID_TYPES))
                console.info('again ' + (shared() && Forge.FLUID_TYPES.getValue(id('example_fluid')) === type))
                """, 0);
        assertTrue(output.contains("Registered 1 KubeJS fluid type(s) in forge:fluid_type"), output);
        // First and last index agree, so the count line is logged once and the second event
        // registered nothing.
        assertEquals(output.indexOf("Registered 1"), output.lastIndexOf("Registered 1"), output);
        assertTrue(output.contains("[server_scripts] [INFO] shared true"), output);
        assertTrue(output.contains("[server_scripts] [INFO] again true"), output);
    }

    @Test
    void halfRegisteredPairAndOccupiedTypeIdAreRefused(@TempDir Path game) throws Exception {
        // Removing the flowing fluid from the KubeJS fluid objects right after create leaves only
        // the still half registered. Each case gets its own subfolder, so the two runs share no
        // scripts.
        String half = run(game.resolve("half"), FORGE + """
                StartupEvents.registry('fluid', event => {
                  Packages.dev.latvian.mods.kubejs.registry.RegistryInfo.FLUID.objects.remove(event.create('kubejs:half').flowingFluid.id)
                })
                """, "", 1);
        assertTrue(half.contains("KubeJS fluid pair 'kubejs:half' was only partially registered before Forge fluid types"), half);

        // The startup script registers a plain Forge fluid type at kubejs:taken itself, so the
        // KubeJS type for that fluid finds the ID already taken.
        String occupied = run(game.resolve("occupied"), FORGE + """
                StartupEvents.registry('fluid', event => { event.create('kubejs:taken') })
                Forge.FLUID_TYPES.register(id('taken'), new Packages.net.minecraftforge.fluids.FluidType())
                """, "", 1);
        assertTrue(occupied.contains("Cannot register KubeJS fluid type 'kubejs:taken': that Forge fluid type ID is already occupied"), occupied);
    }

    @Test
    void scriptUsesFluidIngredientAndPrimitiveTypes(@TempDir Path game) throws Exception {
        String output = run(game, """
                StartupEvents.registry('fluid', event => { event.create('kubejs:example_fluid') })
                """, """
                const fluid = FluidIngredient.of('kubejs:example_fluid')
                console.info(`fluid ${fluid.test('kubejs:flowing_example_fluid')} ${fluid.test('kubejs:other')}`)
                console.info(`primitives ${[int.of('42.9'), byte.of(300), long.of(true), char.of(66), char.of('z'),
                    boolean.of(''), double.of(' 1.5 ')].join(' ')}`)
                """, 0);
        // An ingredient made from the still fluid also matches its flowing counterpart, but not
        // another id.
        assertTrue(output.contains("[server_scripts] [INFO] fluid true false"), output);
        // Traced: int.of('42.9') truncates to 42, byte.of(300) wraps to 300 - 256 = 44,
        // long.of(true) is 1, char.of(66) is 'B', boolean.of('') is false, and double.of(' 1.5 ')
        // ignores the spaces.
        assertTrue(output.contains("[server_scripts] [INFO] primitives 42 44 1 B z false 1.5"), output);

        // The type wrappers convert as the bindings do.
        TypeWrappers wrappers = new TypeWrappers();
        new TsmodifyKubeJSPlugin().registerTypeWrappers(ScriptType.SERVER, wrappers);
        // 65535 does not fit a short and wraps to -1; 0.5 becomes true rather than being truncated
        // to 0.
        assertEquals((short) -1, wrappers.getWrapperFactory(short.class).wrap(null, "65535"));
        assertEquals(true, wrappers.getWrapperFactory(boolean.class).wrap(null, 0.5));
    }

    /**
     * Creates both script folders under the given folder and always writes both files, even when a
     * script is empty, then expects the given exit code.
     */
    private static String run(Path game, String startupScript, String serverScript, int exitValue) throws Exception {
        Files.writeString(Files.createDirectories(game.resolve("kubejs/startup_scripts")).resolve("a.js"), startupScript);
        Files.writeString(Files.createDirectories(game.resolve("kubejs/server_scripts")).resolve("b.js"), serverScript);
        return GameRun.run(game, exitValue);
    }
}
