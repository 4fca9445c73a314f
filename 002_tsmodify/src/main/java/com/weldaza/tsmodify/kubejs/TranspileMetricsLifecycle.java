/*
 * Listens on the Forge game event bus and, once the server has started, flushes the accumulated
 * transpile metrics summary under the label "server started", so the report covers all transpiles
 * done during startup.
 */
package com.weldaza.tsmodify.kubejs;

import com.weldaza.tsmodify.typescript.cache.TranspileMetrics;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tsmodify", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TranspileMetricsLifecycle {
    private TranspileMetricsLifecycle() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        TranspileMetrics.flushSummary("server started");
    }
}
