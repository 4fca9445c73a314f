package com.weldaza.transpiler.internal.js;

/**
 * Cooks quoted string literals. Quotes and raw line breaks inside are kept as written, because
 * template chunks are decoded wrapped in quotes.
 */
public final class StringLiterals {
    private StringLiterals() {
    }

    /**
     * Drops the surrounding quotes and decodes every escape; a malformed \x or \\u escape throws
     * IllegalArgumentException. Lone surrogates from \\uHHHH are kept.
     */
    public static String decode(String raw) {
        if (raw.length() < 2) throw new IllegalArgumentException("Not a string literal: " + raw);
        String body = raw.substring(1, raw.length() - 1);
        StringBuilder out = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c != '\\') { out.append(c); continue; }
            if (++i == body.length()) throw new IllegalArgumentException("Unterminated escape");
            c = body.charAt(i);
            switch (c) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'v' -> out.append('\u000B');
                // A line continuation adds nothing; CR LF counts as one break.
                case '\r' -> { if (i + 1 < body.length() && body.charAt(i + 1) == '\n') i++; }
                case '\n', '\u2028', '\u2029' -> { }
                case 'x' -> { out.append((char) hex(body, i + 1, i + 3)); i += 2; }
                case 'u' -> {
                    if (i + 1 < body.length() && body.charAt(i + 1) == '{') {
                        int end = body.indexOf('}', i + 2);
                        if (end < 0) throw new IllegalArgumentException("Unterminated \\u{ escape");
                        int cp = hex(body, i + 2, end);
                        if (cp > 0x10FFFF) throw new IllegalArgumentException("Code point out of range");
                        out.appendCodePoint(cp);
                        i = end;
                    } else {
                        out.append((char) hex(body, i + 1, i + 5));
                        i += 4;
                    }
                }
                default -> {
                    if (c >= '0' && c <= '7') {
                        // Legacy octal: up to three digits while the value stays within 0377.
                        int value = c - '0';
                        int limit = c <= '3' ? 2 : 1;
                        while (limit-- > 0 && i + 1 < body.length() && body.charAt(i + 1) >= '0' && body.charAt(i + 1) <= '7') value = value * 8 + body.charAt(++i) - '0';
                        out.append((char) value);
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }

    private static int hex(String text, int start, int end) {
        if (start >= end || end > text.length()) throw new IllegalArgumentException("Malformed hexadecimal escape");
        int value = 0;
        for (int i = start; i < end; i++) {
            int digit = Character.digit(text.charAt(i), 16);
            if (digit < 0 || value > 0x10FFFF) throw new IllegalArgumentException("Malformed hexadecimal escape");
            value = value * 16 + digit;
        }
        return value;
    }
}
