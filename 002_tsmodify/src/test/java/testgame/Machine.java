/*
 * Instance and static methods with fixed results, taking int, long and String arguments, for
 * tests.
 */
package testgame;

/** Stands for a game class that KubeJS mixin hooks patch. */
public class Machine {
    public int power(int level) {
        return level * 10;
    }

    public String label(String name, long serial) {
        return name + "#" + serial;
    }

    public static int total(int first, int second) {
        int sum = first + second;
        // total(-5, 2) gives 0, and so does the overflowing total(Integer.MAX_VALUE, 1).
        return Math.max(sum, 0);
    }
}
