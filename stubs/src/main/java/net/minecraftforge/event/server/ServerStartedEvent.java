// Stand-in for Forge: posted on the Forge bus once the server has started.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

/**
 * Carries no server here; Forge's event gives it through getServer().
 */
public class ServerStartedEvent extends Event {
}
