/*
 * Lexical token categories; Token treats four of them as trivia, and EOF must be empty.
 */
package com.weldaza.transpiler.syntax;

public enum TokenKind {
    IDENTIFIER, KEYWORD, NUMBER, BIGINT, STRING, REGULAR_EXPRESSION, TEMPLATE,
    PUNCTUATION, WHITESPACE, LINE_TERMINATOR, COMMENT, HASHBANG, ERROR, EOF
}
