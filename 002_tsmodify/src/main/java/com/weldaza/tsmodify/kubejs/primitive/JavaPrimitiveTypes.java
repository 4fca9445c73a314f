/*
 * Both registration methods walk values(), so each primitive class gets a binding and a type
 * wrapper, and both go through the same of conversion.
 */
package com.weldaza.tsmodify.kubejs.primitive;

import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.util.wrap.TypeWrappers;

/**
 * The Java primitive types, bound to scripts under their Java names (int.of('42.9') gives the Java
 * int 42), and registered as type wrappers so that Rhino converts a script value to a primitive type
 * the same way.
 */
public enum JavaPrimitiveTypes {
    BOOLEAN(boolean.class),
    BYTE(byte.class),
    SHORT(short.class),
    CHAR(char.class),
    INT(int.class),
    LONG(long.class),
    FLOAT(float.class),
    DOUBLE(double.class);

    private final Class<?> type;

    JavaPrimitiveTypes(Class<?> type) {
        this.type = type;
    }

    public static void registerBindings(BindingsEvent event) {
        for (JavaPrimitiveTypes primitive : values()) {
            // Class.getName of a primitive class is its keyword, so the bindings are named
            // boolean, byte and so on up to double.
            event.add(primitive.type.getName(), primitive);
        }
    }

    // Each wrapper gives the box of its own primitive type, which Class<?> cannot say to the compiler.
    @SuppressWarnings("unchecked")
    public static void registerTypeWrappers(TypeWrappers wrappers) {
        for (JavaPrimitiveTypes primitive : values()) {
            wrappers.register((Class<Object>) primitive.type, (context, from) -> primitive.of(from));
        }
    }

    /**
     * Converts a script value as JavaScript does (ToBoolean, ToNumber), then narrows the number as a
     * Java cast does; a one-character string gives that char.
     */
    public Object of(Object value) {
        if (this == BOOLEAN) {
            return Context.toBoolean(value);
        }
        // Any other string goes through ToNumber, so CHAR.of('x') gives 'x' but CHAR.of('65')
        // gives the char whose code is 65.
        if (this == CHAR && value instanceof CharSequence text && text.length() == 1) {
            return text.charAt(0);
        }
        // Narrowing follows Java casts: BYTE.of(300.7) first takes (int) 300 and then keeps its
        // low eight bits, which gives 44. NaN from a non-numeric string becomes 0 for the integer
        // types, char included, but stays NaN for FLOAT and DOUBLE.
        double number = Context.toNumber(value);
        return switch (this) {
            case BYTE -> (byte) number;
            case SHORT -> (short) number;
            case CHAR -> (char) number;
            case INT -> (int) number;
            case LONG -> (long) number;
            case FLOAT -> (float) number;
            default -> number;
        };
    }
}
