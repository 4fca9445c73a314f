/*
 * A JSX tag name is intrinsic when non-empty and containing ':' or '-', or dot-free and starting
 * with a lowercase ASCII letter.
 */
package com.weldaza.transpiler.internal.typescript;

public final class JsxNames {
    private JsxNames() { }

    public static boolean intrinsic(String name) {
        return !name.isEmpty() && (name.indexOf(':') >= 0 || name.indexOf('-') >= 0 || name.indexOf('.') < 0 && name.charAt(0) >= 'a' && name.charAt(0) <= 'z');
    }
}
