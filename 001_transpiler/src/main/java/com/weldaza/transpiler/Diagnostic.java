package com.weldaza.transpiler;

/**
 * Line and column are one-based; the column counts code points.
 */
public record Diagnostic(String sourceName, int line, int column, String code, String message) {
}
