/*
 * Redirects the readSource call inside ScriptFileInfo.preload. The lines are still read the same
 * way, then passed together with the source and info through TypeScriptScriptPreload.transpile,
 * and preload goes on with the list that transpile returns.
 */
package com.weldaza.tsmodify.mixin;

import com.weldaza.tsmodify.kubejs.TypeScriptScriptPreload;

import dev.latvian.mods.kubejs.script.ScriptFileInfo;
import dev.latvian.mods.kubejs.script.ScriptSource;

import java.io.IOException;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ScriptFileInfo.class, remap = false)
public abstract class ScriptFileInfoMixin {
    /**
     * The lines are taken where preload reads them, before KubeJS blanks the import lines, so a .ts
     * script reaches the transpiler with its imports.
     */
    @Redirect(
        method = "preload(Ldev/latvian/mods/kubejs/script/ScriptSource;)V",
        at = @At(value = "INVOKE", target = "Ldev/latvian/mods/kubejs/script/ScriptSource;readSource(Ldev/latvian/mods/kubejs/script/ScriptFileInfo;)Ljava/util/List;", remap = false),
        remap = false)
    private List<String> tsmodify$transpileTypeScript(ScriptSource source, ScriptFileInfo info) throws IOException {
        // readSource runs on the original arguments, and its IOException passes through this
        // method unchanged because the method declares it.
        return TypeScriptScriptPreload.transpile(source, info, source.readSource(info));
    }
}
