package com.weldaza.transpiler.internal.parser;

import java.util.Set;

final class IdentifierRules {
    /**
     * Reserved in all code; await, yield and contextual words depend on the grammar context.
     */
    static final Set<String> RESERVED = Set.of("break", "case", "catch", "class", "const", "continue", "debugger",
            "default", "delete", "do", "else", "enum", "export", "extends", "false", "finally", "for", "function",
            "if", "import", "in", "instanceof", "new", "null", "return", "super", "switch", "this", "throw", "true",
            "try", "typeof", "var", "void", "while", "with");
    static final Set<String> STRICT_RESERVED = Set.of("implements", "interface", "let", "package", "private",
            "protected", "public", "static", "yield");

    private IdentifierRules() {
    }

    /**
     * Decodes \\uXXXX and \\u{...} escapes; a malformed escape is kept as written.
     */
    static String spelling(String raw) {
        if (raw.indexOf('\\') < 0) return raw;
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length() && raw.charAt(i + 1) == 'u') {
                int start = i + 2, end = start < raw.length() && raw.charAt(start) == '{' ? raw.indexOf('}', start) : start + 4;
                String digits = end < 0 || end > raw.length() ? "" : raw.substring(raw.charAt(start) == '{' ? start + 1 : start, end);
                int cp = hex(digits);
                if (cp >= 0) {
                    out.appendCodePoint(cp);
                    i = raw.charAt(start) == '{' ? end : end - 1;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static int hex(String digits) {
        if (digits.isEmpty() || digits.length() > 6) return -1;
        for (int i = 0; i < digits.length(); i++) if (Character.digit(digits.charAt(i), 16) < 0) return -1;
        int cp = Integer.parseInt(digits, 16);
        return cp <= 0x10FFFF ? cp : -1;
    }
}
