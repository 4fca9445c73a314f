/*
 * Checks how TypeScriptModuleRegistry.resolve turns an import specifier, seen from an importing
 * module id, into a module id. The domain is a server domain whose scripts are in server_scripts
 * and whose shared modules are in shared_scripts. Only existing files count as candidates, so each
 * test first creates them in a temporary kubejs folder. The registry is static and is cleared
 * after each test.
 */
package com.weldaza.tsmodify.typescript.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldaza.tsmodify.typescript.TypeScriptTranspileException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TypeScriptModuleResolutionTest {
	@TempDir
	Path kubejs;

	@AfterEach
	void clear() {
		TypeScriptModuleRegistry.clear();
	}

	@Test
	void specifiersResolveToTheFirstExistingCandidate() throws IOException {
		TypeScriptScriptDomain domain = domain("util.ts", "lib/index.ts", "lib/a.ts", "lib/b.tsx");
		touch("shared_scripts/text.ts");

		// '../util' from lib/a.ts climbs to util, and the .ts extension is added.
		assertEquals("kubejs:util.ts", TypeScriptModuleRegistry.resolve(domain, "kubejs:lib/a.ts", "../util"));
		assertEquals("kubejs:lib/index.ts", TypeScriptModuleRegistry.resolve(domain, "kubejs:main.ts", "./lib"));
		// The .js extension and the ?raw query are dropped, and the .ts file is found.
		assertEquals("kubejs:lib/a.ts", TypeScriptModuleRegistry.resolve(domain, "kubejs:main.ts", "./lib/a.js?raw"));
		// Only b.tsx exists, so that candidate wins.
		assertEquals("kubejs:lib/b.tsx", TypeScriptModuleRegistry.resolve(domain, "kubejs:main.ts", "./lib/b"));
		// /server_scripts/ names the domain's own folder, so this rooted path reaches util.ts too.
		assertEquals("kubejs:util.ts", TypeScriptModuleRegistry.resolve(domain, "kubejs:lib/a.ts", "/server_scripts/util"));
		assertEquals("shared:text.ts", TypeScriptModuleRegistry.resolve(domain, "kubejs:main.ts", "shared:text"));
		// A shared module's relative imports stay in the shared folder.
		assertEquals("shared:text.ts", TypeScriptModuleRegistry.resolve(domain, "shared:other.ts", "./text"));
		// Its rooted imports land in the domain's folder, under the domain's namespace.
		assertEquals("server:util.ts", TypeScriptModuleRegistry.resolve(domain, "shared:other.ts", "/server_scripts/util"));
	}

	@Test
	void unresolvableSpecifiersAreRejected() throws IOException {
		TypeScriptScriptDomain domain = domain("util.ts");

		TypeScriptTranspileException missing = assertThrows(TypeScriptTranspileException.class,
				() -> TypeScriptModuleRegistry.resolve(domain, "kubejs:main.ts", "./nothere"));
		// The message names the id it looked for, in the importer's namespace.
		assertTrue(missing.getMessage().contains("'kubejs:nothere'"), missing.getMessage());
		// Bare package names, paths above the script folder and an empty specifier are refused as
		// well.
		assertThrows(TypeScriptTranspileException.class, () -> TypeScriptModuleRegistry.resolve(domain, "kubejs:main.ts", "lodash"));
		assertThrows(TypeScriptTranspileException.class, () -> TypeScriptModuleRegistry.resolve(domain, "kubejs:main.ts", "../../outside"));
		assertThrows(TypeScriptTranspileException.class, () -> TypeScriptModuleRegistry.resolve(domain, "kubejs:main.ts", ""));
	}

	private TypeScriptScriptDomain domain(String... files) throws IOException {
		for (String file : files) {
			touch("server_scripts/" + file);
		}
		// Domain name, script folder, shared folder.
		return new TypeScriptScriptDomain("server", kubejs.resolve("server_scripts"), kubejs.resolve("shared_scripts"));
	}

	private void touch(String file) throws IOException {
		Path path = kubejs.resolve(file);
		Files.createDirectories(path.getParent());
		Files.writeString(path, "export {}\n");
	}
}
