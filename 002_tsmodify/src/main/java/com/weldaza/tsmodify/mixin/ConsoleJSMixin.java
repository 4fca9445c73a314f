/*
 * Redirects the Class.getName() call inside KubeJS ConsoleJS.line(LogType, Object, Throwable), so
 * the class text that line builds comes from ConsoleJSClassFormatter.formatClassSuffix and not
 * from the raw binary class name.
 */
package com.weldaza.tsmodify.mixin;

import com.weldaza.tsmodify.kubejs.ConsoleJSClassFormatter;

import dev.latvian.mods.kubejs.util.ConsoleJS;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ConsoleJS.class, remap = false)
public abstract class ConsoleJSMixin {
    @Redirect(
        method = "line(Ldev/latvian/mods/kubejs/util/LogType;Ljava/lang/Object;Ljava/lang/Throwable;)Ldev/latvian/mods/kubejs/script/ConsoleLine;",
        at = @At(value = "INVOKE", target = "Ljava/lang/Class;getName()Ljava/lang/String;", remap = false),
        remap = false)
    private String tsmodify$formatClassSuffix(Class<?> cls) {
        return ConsoleJSClassFormatter.formatClassSuffix(cls);
    }
}
