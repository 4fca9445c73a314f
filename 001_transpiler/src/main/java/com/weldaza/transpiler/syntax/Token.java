/*
 * Lexed token holding its kind, source range, exact text and a one-based line and column. The
 * constructor ties the text length to the range length.
 */
package com.weldaza.transpiler.syntax;

import java.util.Objects;

public record Token(TokenKind kind, SourceRange range, String text, int line, int column) {
    public Token {
        Objects.requireNonNull(kind); Objects.requireNonNull(range); Objects.requireNonNull(text);
        if (line < 1 || column < 1) throw new IllegalArgumentException("Locations are one-based");
        if (text.length() != range.length()) throw new IllegalArgumentException("Token text must match its UTF-16 range");
        if (kind == TokenKind.EOF && range.length() != 0) throw new IllegalArgumentException("EOF must be empty");
    }
    /**
     * Whitespace, line terminators, comments and hashbang count as trivia; every other kind,
     * including ERROR and EOF, does not.
     */
    public boolean trivia() { return kind == TokenKind.WHITESPACE || kind == TokenKind.LINE_TERMINATOR || kind == TokenKind.COMMENT || kind == TokenKind.HASHBANG; }
}
