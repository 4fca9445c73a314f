/*
 * Renders a Class as its toString text, or the literal string "null" when the class is null.
 */
package com.weldaza.tsmodify.kubejs;

public final class ConsoleJSClassFormatter {
    private ConsoleJSClassFormatter() {
    }

    public static String formatClassSuffix(Class<?> clazz) {
        return clazz == null ? "null" : clazz.toString();
    }
}
