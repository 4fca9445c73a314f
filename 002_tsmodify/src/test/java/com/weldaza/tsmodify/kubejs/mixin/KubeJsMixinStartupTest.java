/*
 * Checks, in a separate JVM started with a Java agent, that hooks registered by a startup script
 * reach two kinds of target. One is testgame.Gauge, already loaded when its hook is registered;
 * the other is testgame.Machine, first loaded later by the server script. The startup script
 * builds KubeJsMixinApi on the startup script manager, the server script then calls the hooked
 * methods, and the log shows when each hook took effect.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldaza.tsmodify.GameRun;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KubeJsMixinStartupTest {
    @Test
    void startupScriptHooksApplyOnFirstLoadAndAfterTheRetransformFlush(@TempDir Path game) throws Exception {
        Path startup = Files.createDirectories(game.resolve("kubejs/startup_scripts"));
        Path server = Files.createDirectories(game.resolve("kubejs/server_scripts"));
        Files.writeString(startup.resolve("mixin.js"), """
                const mixin = new Packages.com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinApi(
                    Packages.dev.latvian.mods.kubejs.script.ScriptType.STARTUP.manager)
                console.info('gauge first: ' + Packages.testgame.Gauge.read())
                mixin.modifyReturnValue('testgame.Gauge', 'read', '()I', ci => { ci.returnValue = ci.returnValue * 6 })
                mixin.cancellableBefore('testgame.Machine', 'power', '(I)I', ci => {
                  if (ci.arguments[0] < 0) ci.cancel(-1)
                })
                console.info('gauge hooked: ' + Packages.testgame.Gauge.read())
                """);
        // power(-3) hits the cancel and returns -1; power(2) runs normally and returns 20.
        Files.writeString(server.resolve("use.js"), """
                const machine = new Packages.testgame.Machine()
                console.info('gauge later: ' + Packages.testgame.Gauge.read())
                console.info('power: ' + machine.power(-3) + ' ' + machine.power(2))
                """);
        // The mod jar's agent entry, as a player starts the game with -javaagent; the agent class
        // itself comes from the class path.
        Manifest manifest = new Manifest();
        // A jar holding only a manifest. Premain-Class and Can-Retransform-Classes are the
        // java.lang.instrument attributes that name the agent and let it retransform loaded
        // classes.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Premain-Class", "com.weldaza.tsmodify.agent.TsModifyAgent");
        manifest.getMainAttributes().putValue("Can-Retransform-Classes", "true");
        Path agent = game.resolve("agent.jar");
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(agent), manifest)) {
            // There are no entries to add; closing the stream finishes the jar.
            out.flush();
        }

        // The option goes before the class path and main class, where GameRun places JVM options.
        String output = GameRun.run(game, 0, "-javaagent:" + agent);
        // Gauge was loaded before its hook: unchanged until FMLLoadCompleteEvent flushes the retransform.
        assertTrue(output.contains("[startup_scripts] [INFO] gauge first: 7"), output);
        assertTrue(output.contains("[startup_scripts] [INFO] gauge hooked: 7"), output);
        // 7 * 6 = 42 once the retransform has run.
        assertTrue(output.contains("[server_scripts] [INFO] gauge later: 42"), output);
        // Machine was first loaded by the server script, through the ModLauncher transformer.
        assertTrue(output.contains("[server_scripts] [INFO] power: -1 20"), output);
    }
}
