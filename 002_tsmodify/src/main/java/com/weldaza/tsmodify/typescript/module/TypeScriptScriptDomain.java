/*
 * from keeps the type's folder as given but makes sharedRoot absolute and normalized. For example,
 * a type folder kubejs/server_scripts gives the absolute path of kubejs/shared_scripts. The type
 * folder must have a parent.
 */
package com.weldaza.tsmodify.typescript.module;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.nio.file.Path;

/**
 * The script folder of one KubeJS script type and the shared_scripts folder beside it; both sit
 * in the kubejs folder.
 */
public record TypeScriptScriptDomain(String name, Path root, Path sharedRoot) {

	public static TypeScriptScriptDomain from(ScriptType type) {
		Path root = type.path;
		// The type's folder lies in the kubejs folder, so shared_scripts is its sibling.
		return new TypeScriptScriptDomain(type.name, root,
				root.toAbsolutePath().normalize().getParent().resolve(TypeScriptScriptDirectories.SHARED_SCRIPTS));
	}
}
