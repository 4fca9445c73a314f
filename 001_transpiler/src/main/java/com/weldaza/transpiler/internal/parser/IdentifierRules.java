/*
 * Holds the reserved-word sets used in identifier checks and a spelling helper that defers to
 * ScopeAnalysis.decode.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.internal.js.ScopeAnalysis;

import java.util.Set;

final class IdentifierRules {
    /**
     * Reserved in all code; await, yield and contextual words depend on the grammar context.
     */
    static final Set<String> RESERVED = Set.of("break", "case", "catch", "class", "const", "continue", "debugger",
            "default", "delete", "do", "else", "enum", "export", "extends", "false", "finally", "for", "function",
            "if", "import", "in", "instanceof", "new", "null", "return", "super", "switch", "this", "throw", "true",
            "try", "typeof", "var", "void", "while", "with");
    /**
     * Words reserved only in strict mode code by the language's rules; yield is listed here
     * although the RESERVED comment also leaves it to the grammar context.
     */
    static final Set<String> STRICT_RESERVED = Set.of("implements", "interface", "let", "package", "private",
            "protected", "public", "static", "yield");

    private IdentifierRules() {
    }

    /**
     * Decodes \\uXXXX and \\u{...} escapes; a malformed escape is kept as written. The decoding
     * lives in ScopeAnalysis.decode, so both give the same spelling.
     */
    static String spelling(String raw) {
        return ScopeAnalysis.decode(raw);
    }
}
