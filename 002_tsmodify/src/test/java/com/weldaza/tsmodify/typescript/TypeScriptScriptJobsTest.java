/*
 * Each test writes .ts files under kubejs in its own temporary game folder, starts the game once
 * or twice expecting exit code 0, and matches log lines. The tests cover language features and
 * async code, the three import forms, and reuse of transpiled output from the disk cache on a
 * second run. They also cover error reports that name the file, line, excerpt and import chain
 * while healthy scripts keep running.
 */
package com.weldaza.tsmodify.typescript;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldaza.tsmodify.GameRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** .ts scripts of a game folder run by the stand-in launcher, KubeJS and Rhino. */
class TypeScriptScriptJobsTest {
    /**
     * Fresh per test, so the cache from the first run in secondLoadHitsTheDiskCache is there for
     * the second run, and no other test sees it.
     */
    @TempDir
    Path game;

    @Test
    void startupAndServerTypeScriptScriptsRun() throws Exception {
        // Color.Blue follows Green = 5, so it is 6, and Color[6] maps back to 'Blue'. The
        // constructor's public parameter becomes the name property.
        script("startup_scripts/hello.ts", """
            enum Color { Red, Green = 5, Blue }
            interface Named { name: string }
            class Greeter implements Named {
              constructor(public name: string) {}
              greet(other: Named): string { return `Hello ${other.name} from ${this.name}` }
            }
            console.info(new Greeter("startup").greet({ name: "you" }) + " " + Color[Color.Blue])
            """);
        // The promise resolves with 41 and the then callback logs 42, so promise jobs run in
        // server scripts.
        script("server_scripts/later.ts", """
            async function later(): Promise<number> { return 41 }
            later().then((value: number) => console.info(`async ${value + 1}`))
            """);
        String output = run();
        assertTrue(output.contains("[startup_scripts] [INFO] Hello you from startup Blue"), output);
        assertTrue(output.contains("[server_scripts] [INFO] async 42"), output);
    }

    @Test
    void serverScriptImportsRelativeAbsoluteAndSharedModules() throws Exception {
        // Three specifier forms: relative to the importing file, shared: for shared_scripts
        // without an extension, and a path rooted at kubejs with .ts. double(21) is 42,
        // math.double(1) is 2, and shout uppercases and appends '!'.
        script("server_scripts/main.ts", """
            import { double } from "./lib/math"
            import { shout } from "shared:text"
            import * as math from "/server_scripts/lib/math.ts"
            console.info(shout(`server ${double(21)} ${math.double(1)}`))
            """);
        script("server_scripts/lib/math.ts", "export function double(x: number): number { return x * 2 }\n");
        script("shared_scripts/text.ts", "export const shout = (s: string): string => s.toUpperCase() + \"!\"\n");
        String output = run();
        assertTrue(output.contains("[server_scripts] [INFO] SERVER 42 2!"), output);
    }

    @Test
    void secondLoadHitsTheDiskCache() throws Exception {
        script("server_scripts/a.ts", "const a: number = 1\nconsole.info(`a ${a}`)\n");
        script("server_scripts/b.ts", "const b: string = 'b'\nconsole.info(b)\n");
        // The first run finds nothing cached; its two scripts take four compiler calls between
        // them.
        assertTrue(run().contains("cache 0/2 hit, Translanguage, 4 compiler call(s)"));
        String second = run();
        assertTrue(second.contains("cache 2/2 hit, Translanguage, 0 compiler call(s)"), second);
        assertTrue(second.contains("trigger: server started"), second);
        assertTrue(second.contains("[server_scripts] [INFO] a 1"), second);
        // The cache stays in the game folder between runs, under a versioned directory.
        assertTrue(Files.isDirectory(game.resolve("kubejs/tsmodify-cache/v1")));
    }

    @Test
    void failuresAreReportedWithFileLineExcerptAndModuleChain() throws Exception {
        script("server_scripts/bad.ts", "const a: number = 1\nlet b: = 2\n");
        script("server_scripts/missing.ts", "import { x } from \"./nothere\"\nconsole.info(x)\n");
        script("server_scripts/runs.ts", "import { boom } from \"./lib/thrower\"\nconsole.info(boom)\n");
        script("server_scripts/lib/thrower.ts", "export const boom = 1\nthrow new Error(\"boom at load\")\n");
        script("server_scripts/ok.ts", "console.info('still runs')\n");
        String output = run();

        // Column 8 of 'let b: = 2' is the '=' where a type was expected.
        assertTrue(output.contains("[source=bad.ts] at line 2, column 8"), output);
        String excerpt = "   2 | let b: = 2";
        // The excerpt shows exactly once, so the error is not reported twice.
        assertTrue(output.contains(excerpt) && output.indexOf(excerpt) == output.lastIndexOf(excerpt), output);
        String missing = report(output, "missing.ts");
        // An unresolved import is blamed on the importing module, at its import line, with a chain
        // of just that module.
        assertTrue(missing.contains("[module=server:missing.ts] at line 1 [module-chain=server:missing.ts]"), missing);
        assertTrue(missing.contains("Cannot resolve TypeScript module 'nothere'") && missing.contains("   1 | "), missing);
        String thrower = report(output, "runs.ts");
        // Lines count in the module body that ran, which the ES5 printer lays out anew.
        assertTrue(thrower.matches("(?s).*\\[source=lib/thrower.ts] \\[module=server:lib/thrower.ts] at line \\d+ "
            + "\\[module-chain=server:runs.ts -> server:lib/thrower.ts]: Error: boom at load.*"), thrower);
        assertTrue(thrower.matches("(?s).*\\d \\| throw new Error\\(\"boom at load\"\\).*"), thrower);
        // The failures above don't stop the remaining script.
        assertTrue(output.contains("[server_scripts] [INFO] still runs"), output);
    }

    private void script(String file, String text) throws IOException {
        // Paths are relative to kubejs, and missing parent folders are created, so nested files
        // such as lib/thrower.ts work.
        Path path = game.resolve("kubejs").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /** The error lines of one script, excerpt included, up to the next console line. */
    private static String report(String output, String file) {
        // Lazily matches from the file's error line up to just before the next newline followed by
        // '[', so an excerpt spread over several lines is included. The file name is quoted so its
        // dot matches only a dot.
        Matcher matcher = Pattern.compile("\\[ERROR\\] Error in " + Pattern.quote(file) + ":.*?(?=\\n\\[)", Pattern.DOTALL).matcher(output);
        assertTrue(matcher.find(), output);
        return matcher.group();
    }

    private String run() throws Exception {
        return GameRun.run(game, 0);
    }
}
