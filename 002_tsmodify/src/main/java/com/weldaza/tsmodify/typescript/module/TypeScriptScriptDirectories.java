/*
 * Creates shared_scripts, and any missing parent, under the given kubejs folder. An existing
 * folder is left as it is, while other I/O failures reach the caller.
 */
package com.weldaza.tsmodify.typescript.module;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class TypeScriptScriptDirectories {

	/** The folder under kubejs that holds modules imported with "shared:". */
	static final String SHARED_SCRIPTS = "shared_scripts";

	private TypeScriptScriptDirectories() {
	}

	public static void ensureSharedScriptsRoot(Path kubejsDirectory) throws IOException {
		Files.createDirectories(kubejsDirectory.resolve(SHARED_SCRIPTS));
	}
}
