/*
 * Connects KubeJS script loading to the TypeScript tools. A script's lines go to the module
 * registry when a script type can be inferred, and to the plain transpiler when it cannot. Any
 * runtime failure is turned by the error reporter into one exception carrying the file, the type
 * name and the original lines.
 */
package com.weldaza.tsmodify.kubejs;

import com.weldaza.tsmodify.typescript.TypeScriptErrorReporter;
import com.weldaza.tsmodify.typescript.TypeScriptTranspileException;
import com.weldaza.tsmodify.typescript.TypeScriptTranspiler;
import com.weldaza.tsmodify.typescript.module.TypeScriptModuleRegistry;

import dev.latvian.mods.kubejs.script.ScriptFileInfo;
import dev.latvian.mods.kubejs.script.ScriptSource;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.List;

public final class TypeScriptScriptPreload {
    private TypeScriptScriptPreload() {
    }

    /**
     * Runs on the lines KubeJS has just read, before it blanks the import lines: a script of a known
     * type becomes a registered module and the one line that runs it, any other .ts file is
     * transpiled in place; .js files come back unchanged.
     */
    public static List<String> transpile(ScriptSource source, ScriptFileInfo info, List<String> lines) {
        // A null type both selects the plain transpile path and becomes the null type name in the
        // failure report.
        ScriptType type = TypeScriptModuleRegistry.inferScriptType(source, info);
        try {
            return type != null
                ? TypeScriptModuleRegistry.preload(type, info.pack.namespace, info.file, lines)
                : TypeScriptTranspiler.transpile(info.file, lines);
        } catch (RuntimeException failure) {
            // A failure the reporter already built carries its own excerpt, so its cause is reported
            // in this phase instead, and the excerpt shows once.
            Throwable cause = failure instanceof TypeScriptTranspileException reported && reported.context() != null
                ? reported.getCause() : failure;
            // The reporter only builds the exception; it is thrown here, so every failure leaves
            // this method as the reporter's exception.
            throw TypeScriptErrorReporter.scriptPreloadFailure(info.file, type == null ? null : type.name, lines, cause);
        }
    }
}
