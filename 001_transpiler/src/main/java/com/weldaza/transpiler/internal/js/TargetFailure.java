/*
 * An unchecked exception that carries one or more diagnostics, with the first message as its own
 * and "Target failure" when the list is empty. The list is copied, and source tells which text the
 * positions index; null means the text being compiled.
 */
package com.weldaza.transpiler.internal.js;

import com.weldaza.transpiler.Diagnostic;

import java.util.List;

/**
 * Syntax the selected target or a lowering cannot handle. source is the text the diagnostic
 * positions refer to, or null when they refer to the text being compiled.
 */
public final class TargetFailure extends RuntimeException {
    private final List<Diagnostic> diagnostics;
    private final String source;

    public TargetFailure(List<Diagnostic> diagnostics) { this(diagnostics, null); }

    public TargetFailure(List<Diagnostic> diagnostics, String source) {
        super(diagnostics.isEmpty() ? "Target failure" : diagnostics.get(0).message());
        this.diagnostics = List.copyOf(diagnostics);
        this.source = source;
    }

    public List<Diagnostic> diagnostics() { return diagnostics; }

    public String source() { return source; }
}
