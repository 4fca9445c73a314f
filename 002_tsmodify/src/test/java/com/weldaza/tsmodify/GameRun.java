/*
 * Starts cpw.mods.modlauncher.Launcher on a game folder in a new JVM, using this JVM's java binary
 * and class path plus any extra JVM options. It waits for the child and asserts its exit code,
 * then returns the child's whole console text so callers can search the log.
 */
package com.weldaza.tsmodify;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The launcher on a game folder in a JVM of its own, as a player starts the game: Mixin and the loaders are set up once per JVM. */
public final class GameRun {
    private GameRun() {
    }

    public static String run(Path game, int exitValue, String... jvmOptions) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "cpw.mods.modlauncher.Launcher", game.toString()));
        // stderr is merged so only one stream has to be drained. readAllBytes returns only when
        // the child closes that stream, which happens before waitFor is reached.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        assertEquals(exitValue, process.exitValue(), output);
        return output;
    }
}
