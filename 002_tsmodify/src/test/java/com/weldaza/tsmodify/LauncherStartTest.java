/*
 * Checks a full game start in a separate JVM, where a startup script and a server script each log
 * a line. It also checks that the transpiler's identity properties are on the class path with a
 * well-formed version and hash.
 */
package com.weldaza.tsmodify;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherStartTest {
    @Test
    void launcherRunsTheGameFoldersScriptsWithTheModsMixinApplied(@TempDir Path game) throws Exception {
        Path startup = Files.createDirectories(game.resolve("kubejs/startup_scripts"));
        Path server = Files.createDirectories(game.resolve("kubejs/server_scripts"));
        Files.writeString(startup.resolve("a.js"), "console.info(java.util.List.of('x'))\n");
        Files.writeString(server.resolve("b.js"), "console.info(`server ${1 + 1}`)\n");

        String output = GameRun.run(game, 0);
        // ConsoleJSMixin swaps the raw class name for Class.toString(): "class ..." only shows with it.
        assertTrue(output.contains("[startup_scripts] [INFO] [x] [class java.util.ImmutableCollections$List12]"), output);
        // Startup logging must come first: the server line's index has to be greater than the
        // index of the first startup line.
        assertTrue(output.indexOf("[server_scripts] [INFO] server 2") > output.indexOf("[startup_scripts]"), output);
    }

    @Test
    void buildIdentityOfTheTranspilerIsBundled() throws Exception {
        Properties identity = new Properties();
        try (InputStream in = LauncherStartTest.class.getResourceAsStream("/tsmodify/translanguage.properties")) {
            identity.load(in);
        }
        // Anything may follow the three dotted numbers of the version; the hash must be exactly 64
        // lowercase hex digits.
        assertTrue(identity.getProperty("version").matches("\\d+\\.\\d+\\.\\d+.*"), identity.toString());
        assertTrue(identity.getProperty("sha256").matches("[0-9a-f]{64}"), identity.toString());
    }
}
