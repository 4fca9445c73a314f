/*
 * Holds the code strings a read-modify-write lowering emits; write joins read and a value as an
 * assignment.
 */
package com.weldaza.transpiler.internal.js;

/**
 * An expression split for read-modify-write: setup evaluates its parts once, read and write use
 * them, and receiver is the this value for a call through it.
 */
public record ExpressionReference(String setup, String read, String receiver) {
    public String write(String value) { return read + "=" + value; }
}
