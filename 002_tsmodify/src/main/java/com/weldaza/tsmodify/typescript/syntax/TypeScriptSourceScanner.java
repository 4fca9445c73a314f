/*
 * Scans TypeScript text with character helpers instead of a parser. maskCode makes a same-length
 * copy in which comment text and string and template literal text become spaces while line breaks
 * stay. Offsets in the mask therefore match the source, and brackets, semicolons or keywords
 * inside literals and comments go unseen. The char[] helpers search such a mask for statement
 * boundaries, matching brackets, keywords and identifiers. The String helpers mask their own input
 * and cut the original text at the positions they find.
 */
package com.weldaza.tsmodify.typescript.syntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

final class TypeScriptSourceScanner {

    private TypeScriptSourceScanner() {}

    /**
     * One pass with a mode per literal or comment kind. Quoted strings are blanked together with
     * both quotes. Templates keep their backticks and blank their text, but code inside `${...}`
     * stays visible. Escapes use a toggle, so a doubled backslash cancels itself and a quote after
     * it still closes the string.
     */
    static char[] maskCode(String content) {
        char[] mask = content.toCharArray();
        Deque<Integer> templateExpressionDepths = new ArrayDeque<>();
        boolean inSingle = false;
        boolean inDouble = false;
        boolean inTemplate = false;
        boolean inLineComment = false;
        boolean inBlockComment = false;
        boolean escaped = false;
        int templateBraceDepth = 0;

        for (int index = 0; index < mask.length; index++) {
            char ch = mask[index];
            char next = index + 1 < mask.length ? mask[index + 1] : '\0';

            if (inLineComment) {
                if (ch == '\n') {
                    inLineComment = false;
                } else {
                    mask[index] = ' ';
                }
                continue;
            }
            // Line breaks inside block comments, strings and templates are never blanked, so
            // line-based helpers still see the original lines.
            if (inBlockComment) {
                if (ch == '*' && next == '/') {
                    mask[index] = ' ';
                    mask[index + 1] = ' ';
                    index++;
                    inBlockComment = false;
                } else if (ch != '\n' && ch != '\r') {
                    mask[index] = ' ';
                }
                continue;
            }
            if (inSingle || inDouble) {
                boolean quote = !escaped && ((inSingle && ch == '\'') || (inDouble && ch == '"'));
                if (ch != '\n' && ch != '\r') {
                    mask[index] = ' ';
                }
                escaped = !escaped && ch == '\\';
                if (quote) {
                    inSingle = false;
                    inDouble = false;
                    escaped = false;
                }
                continue;
            }
            if (inTemplate) {
                // Only the '$' of `${` is blanked. Both the '{' and its closing '}' stay in the
                // mask, so brace matching remains balanced. The depth at which the expression
                // opened is pushed, which tells its closing brace apart from nested ones.
                if (!escaped && ch == '$' && next == '{') {
                    mask[index] = ' ';
                    templateBraceDepth++;
                    templateExpressionDepths.push(templateBraceDepth);
                    inTemplate = false;
                    index++;
                    continue;
                }
                boolean terminator = !escaped && ch == '`';
                if (!terminator && ch != '\n' && ch != '\r') {
                    mask[index] = ' ';
                }
                escaped = !escaped && ch == '\\';
                if (terminator) {
                    inTemplate = false;
                    escaped = false;
                }
                continue;
            }
            if (ch == '/' && next == '/') {
                mask[index] = ' ';
                mask[index + 1] = ' ';
                index++;
                inLineComment = true;
            } else if (ch == '/' && next == '*') {
                mask[index] = ' ';
                mask[index + 1] = ' ';
                index++;
                inBlockComment = true;
            } else if (ch == '\'') {
                mask[index] = ' ';
                inSingle = true;
            } else if (ch == '"') {
                mask[index] = ' ';
                inDouble = true;
            } else if (ch == '`') {
                inTemplate = true;
                escaped = false;
            } else if (templateBraceDepth > 0 && ch == '{') {
                templateBraceDepth++;
            } else if (templateBraceDepth > 0 && ch == '}') {
                Integer expressionDepth = templateExpressionDepths.peek();
                if (expressionDepth != null && templateBraceDepth == expressionDepth) {
                    templateExpressionDepths.pop();
                    templateBraceDepth--;
                    inTemplate = true;
                    escaped = false;
                } else {
                    templateBraceDepth--;
                }
            }
        }
        return mask;
    }

    /**
     * Clamps [start, end) to the builder and keeps line breaks, so the text keeps its length and
     * line numbers.
     */
    static void blankRange(StringBuilder builder, int start, int end) {
        for (int index = Math.max(0, start); index < end && index < builder.length(); index++) {
            char ch = builder.charAt(index);
            if (ch != '\n' && ch != '\r') {
                builder.setCharAt(index, ' ');
            }
        }
    }

    /**
     * True when only non-break whitespace separates start from a line break, the text start, or
     * ';', '{' or '}'. Before `foo`, `x = 1; foo` gives true and `a + foo` gives false.
     */
    static boolean isStatementBoundaryBefore(char[] mask, int start) {
        if (start <= 0) {
            return true;
        }
        for (int index = start - 1; index >= 0; index--) {
            char previous = mask[index];
            if (previous == '\n' || previous == '\r') {
                return true;
            }
            if (!Character.isWhitespace(previous)) {
                return previous == ';' || previous == '{' || previous == '}';
            }
        }
        return true;
    }

    /**
     * Skips complete brace pairs leftwards and returns the first unmatched '{', or -1 at top
     * level. In `{ a { } b` it skips the inner pair and returns 0.
     */
    static int findEnclosingOpeningBrace(char[] mask, int before) {
        int nested = 0;
        for (int index = before - 1; index >= 0; index--) {
            if (mask[index] == '}') {
                nested++;
            } else if (mask[index] == '{') {
                if (nested == 0) {
                    return index;
                }
                nested--;
            }
        }
        return -1;
    }

    static boolean isClassBodyOpeningBrace(char[] mask, int openingBrace) {
        // Searches for the whole word 'class' back to the previous ';', '{' or '}', so `class Foo
        // extends Bar {` and `const C = class {` both qualify.
        int start = previousBlockStatementBoundary(mask, openingBrace - 1);
        for (int index = start; index < openingBrace; index++) {
            if (matchesKeyword(mask, index, "class")) {
                return true;
            }
        }
        return false;
    }

    /**
     * `before` is inclusive, and the result is the offset after the boundary character, or 0.
     */
    private static int previousBlockStatementBoundary(char[] mask, int before) {
        for (int index = before; index >= 0; index--) {
            char ch = mask[index];
            if (ch == ';' || ch == '{' || ch == '}') {
                return index + 1;
            }
        }
        return 0;
    }

    /**
     * Like previousBlockStatementBoundary, but a line feed also ends the search.
     */
    static int previousStatementBoundary(char[] mask, int before) {
        for (int index = before; index >= 0; index--) {
            char ch = mask[index];
            if (ch == ';' || ch == '{' || ch == '}' || ch == '\n') {
                return index + 1;
            }
        }
        return 0;
    }

    /**
     * `before` is inclusive; the result is 0 on the first line.
     */
    static int previousLineStart(char[] mask, int before) {
        for (int index = before; index >= 0; index--) {
            if (mask[index] == '\n') {
                return index + 1;
            }
        }
        return 0;
    }

    static int skipWhitespace(char[] mask, int start) {
        int index = start;
        while (index < mask.length && Character.isWhitespace(mask[index])) {
            index++;
        }
        return index;
    }

    /**
     * Returns -1 when every character up to start is whitespace; skipWhitespace likewise returns
     * mask.length.
     */
    static int previousNonWhitespace(char[] mask, int start) {
        int index = start;
        while (index >= 0 && Character.isWhitespace(mask[index])) {
            index--;
        }
        return index;
    }

    static int nextNonWhitespace(char[] mask, int start) {
        return skipWhitespace(mask, start);
    }

    /**
     * A whole-word match: neither neighbour may be an identifier character, so 'class' fails in
     * `classify` or `$class`. Out-of-range starts return false instead of throwing.
     */
    static boolean matchesKeyword(char[] mask, int start, String keyword) {
        if (start < 0 || start + keyword.length() > mask.length) {
            return false;
        }
        for (int index = 0; index < keyword.length(); index++) {
            if (mask[start + index] != keyword.charAt(index)) {
                return false;
            }
        }
        int before = start - 1;
        int after = start + keyword.length();
        return (before < 0 || !isIdentifierPart(mask[before]))
                && (after >= mask.length || !isIdentifierPart(mask[after]));
    }

    /**
     * `end` is the index of the keyword's last character, so 'class' ending at 4 is checked from
     * 0.
     */
    static boolean matchesKeywordEndingAt(char[] mask, int end, String keyword) {
        return matchesKeyword(mask, end - keyword.length() + 1, keyword);
    }

    static boolean startsWith(char[] mask, int start, String expected) {
        if (start < 0 || start + expected.length() > mask.length) {
            return false;
        }
        for (int index = 0; index < expected.length(); index++) {
            if (mask[start + index] != expected.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the exclusive end of the identifier at start, or start itself when none begins
     * there.
     */
    static int readIdentifier(char[] mask, int start) {
        int index = start;
        if (index >= mask.length || !isIdentifierStart(mask[index])) {
            return index;
        }
        index++;
        while (index < mask.length && isIdentifierPart(mask[index])) {
            index++;
        }
        return index;
    }

    static boolean isIdentifierStart(char ch) {
        return ch == '_' || ch == '$' || Character.isLetter(ch);
    }

    static boolean isIdentifierPart(char ch) {
        return ch == '_' || ch == '$' || Character.isLetterOrDigit(ch);
    }

    static boolean isTypeStart(char ch) {
        return isIdentifierStart(ch) || ch == '{' || ch == '[' || ch == '('
                || ch == '\'' || ch == '"' || ch == '?' || ch == '|';
    }

    /**
     * Expects start on the opening character. It returns where the depth falls back to zero, or -1
     * when the text ends first.
     */
    static int findMatching(char[] mask, int start, char opening, char closing) {
        int depth = 0;
        for (int index = start; index < mask.length; index++) {
            if (mask[index] == opening) {
                depth++;
            } else if (mask[index] == closing) {
                depth--;
                if (depth == 0) {
                    return index;
                }
            }
        }
        return -1;
    }

    static int findOpeningParen(char[] mask, int closing) {
        int depth = 0;
        for (int index = closing; index >= 0; index--) {
            if (mask[index] == ')') {
                depth++;
            } else if (mask[index] == '(') {
                depth--;
                if (depth == 0) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Finds the '(' whose group contains `before` by skipping complete pairs leftwards. At depth
     * zero, a ';', brace or line feed gives -1, so `f(a, b` yields 1 and `x; b` yields -1.
     */
    static int nearestOpeningParen(char[] mask, int before) {
        int depth = 0;
        for (int index = before; index >= 0; index--) {
            if (mask[index] == ')') {
                depth++;
            } else if (mask[index] == '(') {
                if (depth == 0) {
                    return index;
                }
                depth--;
            } else if (depth == 0
                    && (mask[index] == ';' || mask[index] == '{' || mask[index] == '}' || mask[index] == '\n')) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Expects start on '<'. At depth 1, a ';', line feed or brace before '>' returns -1, so the
     * '<' in `a < b;` is not taken as a type argument list.
     */
    static int findMatchingAngle(char[] mask, int start) {
        int depth = 0;
        for (int index = start; index < mask.length; index++) {
            if (mask[index] == '<') {
                depth++;
            } else if (mask[index] == '>') {
                depth--;
                if (depth == 0) {
                    return index;
                }
            } else if (depth == 1
                    && (mask[index] == ';' || mask[index] == '\n' || mask[index] == '{' || mask[index] == '}')) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns the offset after the first ';' or line feed outside all brackets, or mask.length.
     * Line breaks inside a call's parentheses are skipped, and unmatched closers are ignored.
     */
    static int findStatementEnd(char[] mask, int start) {
        int index = start;
        int paren = 0;
        int bracket = 0;
        int brace = 0;
        for (; index < mask.length; index++) {
            char ch = mask[index];
            if (ch == '(') paren++;
            else if (ch == ')' && paren > 0) paren--;
            else if (ch == '[') bracket++;
            else if (ch == ']' && bracket > 0) bracket--;
            else if (ch == '{') brace++;
            else if (ch == '}' && brace > 0) brace--;
            else if (paren == 0 && bracket == 0 && brace == 0 && (ch == ';' || ch == '\n')) {
                return index + 1;
            }
        }
        return index;
    }

    /**
     * Tracks parentheses, square and angle brackets but not braces, and returns the first of
     * either target found outside them, or -1.
     */
    static int findNextTopLevel(char[] mask, int start, char firstTarget, char secondTarget) {
        int paren = 0;
        int bracket = 0;
        int angle = 0;
        for (int index = start; index < mask.length; index++) {
            char ch = mask[index];
            if (ch == '(') paren++;
            else if (ch == ')' && paren > 0) paren--;
            else if (ch == '[') bracket++;
            else if (ch == ']' && bracket > 0) bracket--;
            else if (ch == '<') angle++;
            else if (ch == '>' && angle > 0) angle--;
            else if (paren == 0 && bracket == 0 && angle == 0
                    && (ch == firstTarget || ch == secondTarget)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Splits at delimiters outside all four bracket kinds, taking parts from the original source.
     * Parts are not trimmed, and an empty source gives one empty part. `a: Map<K, V>, b: string`
     * split at ',' gives `a: Map<K, V>` and ` b: string`.
     */
    static List<String> splitTopLevel(String source, char delimiter) {
        char[] mask = maskCode(source);
        List<String> parts = new ArrayList<>();
        int start = 0;
        int paren = 0;
        int bracket = 0;
        int brace = 0;
        int angle = 0;
        for (int index = 0; index < mask.length; index++) {
            char ch = mask[index];
            if (ch == '(') paren++;
            else if (ch == ')' && paren > 0) paren--;
            else if (ch == '[') bracket++;
            else if (ch == ']' && bracket > 0) bracket--;
            else if (ch == '{') brace++;
            else if (ch == '}' && brace > 0) brace--;
            else if (ch == '<') angle++;
            // The '>' of an arrow "=>" in a function type does not close a generic.
            else if (ch == '>' && angle > 0 && (index == 0 || mask[index - 1] != '=')) angle--;
            else if (ch == delimiter && paren == 0 && bracket == 0 && brace == 0 && angle == 0) {
                parts.add(source.substring(start, index));
                start = index + 1;
            }
        }
        parts.add(source.substring(start));
        return parts;
    }

    /**
     * For `x: (a: T) => U` and ':' this returns 1.
     */
    static int findTopLevel(String source, char target) {
        char[] mask = maskCode(source);
        int paren = 0;
        int bracket = 0;
        int brace = 0;
        int angle = 0;
        for (int index = 0; index < mask.length; index++) {
            char ch = mask[index];
            if (ch == '(') paren++;
            else if (ch == ')' && paren > 0) paren--;
            else if (ch == '[') bracket++;
            else if (ch == ']' && bracket > 0) bracket--;
            else if (ch == '{') brace++;
            else if (ch == '}' && brace > 0) brace--;
            else if (ch == '<') angle++;
            else if (ch == '>' && angle > 0) angle--;
            else if (ch == target && paren == 0 && bracket == 0 && brace == 0 && angle == 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Cuts the source at the first "//" that opens a line comment; returns it unchanged when there
     * is none. String text is blanked too, so a "//" counts only where the text before it ends in
     * code.
     */
    static String stripLineComments(String source) {
        char[] mask = maskCode(source);
        int comment = -1;
        for (int index = 0; index + 1 < source.length(); index++) {
            if (source.charAt(index) == '/' && source.charAt(index + 1) == '/'
                    && mask[index] == ' ' && mask[index + 1] == ' '
                    && maskCode(source.substring(0, index) + ";")[index] == ';') {
                comment = index;
                break;
            }
        }
        return comment < 0 ? source : source.substring(0, comment);
    }
}
