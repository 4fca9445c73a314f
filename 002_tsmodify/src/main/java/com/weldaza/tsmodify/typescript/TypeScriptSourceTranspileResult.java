/*
 * Immutable result of one source transpile: the emitted code, a source map, and two flags
 * recording whether legacy fallback or syntax lowering took part.
 */
package com.weldaza.tsmodify.typescript;

public final class TypeScriptSourceTranspileResult {
    private final String code;
    private final String sourceMap;
    private final boolean legacyFallback;
    private final boolean syntaxLoweringApplied;

    /**
     * Package-private like its sibling; this shorter form records syntax lowering as not applied.
     */
    TypeScriptSourceTranspileResult(String code, String sourceMap, boolean legacyFallback) {
        this(code, sourceMap, legacyFallback, false);
    }

    TypeScriptSourceTranspileResult(
            String code,
            String sourceMap,
            boolean legacyFallback,
            boolean syntaxLoweringApplied) {
        this.code = code;
        this.sourceMap = sourceMap;
        this.legacyFallback = legacyFallback;
        this.syntaxLoweringApplied = syntaxLoweringApplied;
    }

    public String code() { return code; }
    public String sourceMap() { return sourceMap; }
    public boolean legacyFallback() { return legacyFallback; }
    public boolean syntaxLoweringApplied() { return syntaxLoweringApplied; }
}
