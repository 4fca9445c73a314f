/*
 * The compact constructor normalizes the values before the fields are set. List.copyOf makes the
 * chain immutable and detaches it from the caller's list, and it also refuses null elements.
 */
package com.weldaza.tsmodify.typescript;

import java.util.List;

/**
 * Where a TypeScript failure happened. Null texts become "" and a null chain an empty list, so
 * TypeScriptErrorReporter.format can read every part unchecked; line and column are -1 when
 * unknown.
 */
public record TypeScriptErrorContext(
        String phase,
        String sourceName,
        String moduleId,
        String requesterId,
        int line,
        int column,
        String sourceExcerpt,
        List<String> moduleChain) {

    public TypeScriptErrorContext {
        phase = phase == null ? "" : phase;
        sourceName = sourceName == null ? "" : sourceName;
        moduleId = moduleId == null ? "" : moduleId;
        requesterId = requesterId == null ? "" : requesterId;
        sourceExcerpt = sourceExcerpt == null ? "" : sourceExcerpt;
        moduleChain = moduleChain == null ? List.of() : List.copyOf(moduleChain);
    }

    /**
     * Only a positive line counts, so -1 and 0 both mean no location; the column is never
     * consulted.
     */
    public boolean hasLocation() {
        return line > 0;
    }
}
