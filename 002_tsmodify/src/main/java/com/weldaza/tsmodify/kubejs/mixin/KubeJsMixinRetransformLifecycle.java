package com.weldaza.tsmodify.kubejs.mixin;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;

/**
 * Forge mod-bus subscriber that flushes pending KubeJS mixin retransforms once FML loading completes.
 */
@Mod.EventBusSubscriber(modid = "tsmodify", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KubeJsMixinRetransformLifecycle {
    private KubeJsMixinRetransformLifecycle() { }

    @SubscribeEvent
    public static void onLoadComplete(FMLLoadCompleteEvent event) {
        // This runs after FML finishes loading, so retransforms queued while mods were loading are
        // applied at that point.
        KubeJsMixinRuleRegistry.flushPendingRetransforms();
    }
}
