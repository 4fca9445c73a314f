// Stand-in for Forge's event bus: the base of every event.
package net.minecraftforge.eventbus.api;

/**
 * No cancel or result state here, unlike Forge's Event.
 */
public class Event {
}
