/*
 * A game class for tests whose static read() always returns 7.
 */
package testgame;

/** Stands for a game class that is already loaded when a startup script hooks it. */
public class Gauge {
    public static int read() {
        return 7;
    }
}
