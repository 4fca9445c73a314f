/*
 * Erases TypeScript-only syntax from code by pattern and, in a separate pass, rewrites
 * reserved-word property accesses into bracket form. strip walks a code mask one character at a
 * time and takes the first matching case: an annotation colon, type brackets, a cast keyword, a
 * non-null '!', an implements clause or a modifier word. It then blanks a range in a same-length
 * copy and skips past it. isAnnotation decides from the surrounding tokens whether a colon starts
 * a type, and typeEnd finds where that type stops by tracking bracket depth.
 * quoteReservedPropertyNames changes the text length, so it edits from the end backwards.
 */
package com.weldaza.tsmodify.typescript.syntax;

import java.util.Set;

/**
 * Text-level passes over script code; each blanks what it removes, so line breaks stay.
 */
public final class TypeScriptSyntaxStripper {
    /**
     * strip blanks these words when they lead a member or parameter, and isAnnotation walks back
     * over them to find where a class field starts.
     */
    private static final Set<String> MODIFIERS = Set.of(
            "public", "private", "protected", "readonly", "abstract", "override", "declare");
    /**
     * A property name after '.' that is in this set is rewritten to quoted bracket access.
     */
    private static final Set<String> RESERVED_WORDS = Set.of(
            "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete",
            "do", "else", "enum", "export", "extends", "false", "finally", "for", "function", "if",
            "import", "in", "instanceof", "new", "null", "return", "super", "switch", "this", "throw",
            "true", "try", "typeof", "var", "void", "while", "with");

    private TypeScriptSyntaxStripper() {}

    /**
     * Legacy path: erases type annotations, type arguments and parameters, "as"/"satisfies"
     * casts, non-null assertions, member modifiers and implements clauses, by pattern rather than
     * by parse.
     */
    public static String strip(String source) {
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        StringBuilder out = new StringBuilder(source);
        for (int index = 0; index < mask.length; index++) {
            char ch = mask[index];
            int previous = TypeScriptSourceScanner.previousNonWhitespace(mask, index - 1);
            char before = previous < 0 ? '\0' : mask[previous];
            // For example, "let x?: number = 1" blanks "?: number " and keeps "= 1".
            if (ch == ':' && isAnnotation(mask, index, previous)) {
                int end = typeEnd(mask, index + 1);
                // An optional marker, as in "x?: number", goes with the annotation.
                int start = before == '?' ? previous : index;
                TypeScriptSourceScanner.blankRange(out, start, end);
                index = end - 1;
            } else if (ch == '<' && previous == index - 1 && TypeScriptSourceScanner.isIdentifierPart(before)) {
                int close = TypeScriptSourceScanner.findMatchingAngle(mask, index);
                int after = close < 0 ? mask.length : TypeScriptSourceScanner.nextNonWhitespace(mask, close + 1);
                // Type brackets are blanked only when a call, a body or a heritage clause follows,
                // as in "f<T>(x)" and "class Box<T> {"; a '<' with no matching '>' found is left
                // alone.
                if (after < mask.length && (mask[after] == '(' || mask[after] == '{'
                        || TypeScriptSourceScanner.matchesKeyword(mask, after, "extends")
                        || TypeScriptSourceScanner.matchesKeyword(mask, after, "implements"))) {
                    TypeScriptSourceScanner.blankRange(out, index, close + 1);
                    index = close;
                }
            } else if ((TypeScriptSourceScanner.matchesKeyword(mask, index, "as")
                    || TypeScriptSourceScanner.matchesKeyword(mask, index, "satisfies"))
                    && previous >= 0 && (TypeScriptSourceScanner.isIdentifierPart(before) || ")]}".indexOf(before) >= 0)) {
                int end = typeEnd(mask, TypeScriptSourceScanner.readIdentifier(mask, index));
                TypeScriptSourceScanner.blankRange(out, index, end);
                index = end - 1;
            } else if (ch == '!' && previous == index - 1 && (TypeScriptSourceScanner.isIdentifierPart(before)
                    || before == ')' || before == ']')
                    && (index + 1 >= mask.length || ".)],;[\n ".indexOf(mask[index + 1]) >= 0)
                    && (index + 2 >= mask.length || mask[index + 1] != ' ' || mask[index + 2] != '=')) {
                out.setCharAt(index, ' ');
            } else if (TypeScriptSourceScanner.matchesKeyword(mask, index, "implements")) {
                int body = TypeScriptSourceScanner.findNextTopLevel(mask, index, '{', '{');
                // "class A implements B, C {" loses "implements B, C " up to the body; with no
                // body '{' nothing is blanked.
                TypeScriptSourceScanner.blankRange(out, index, body < 0 ? index : body);
            } else if (TypeScriptSourceScanner.isIdentifierStart(ch)
                    && (index == 0 || !TypeScriptSourceScanner.isIdentifierPart(mask[index - 1]))) {
                int end = TypeScriptSourceScanner.readIdentifier(mask, index);
                int next = TypeScriptSourceScanner.nextNonWhitespace(mask, end);
                // A modifier is followed by the member or parameter name it modifies.
                if (MODIFIERS.contains(new String(mask, index, end - index)) && next < mask.length
                        && (TypeScriptSourceScanner.isIdentifierStart(mask[next]) || mask[next] == '[')
                        && (before == '(' || before == ',' || TypeScriptSourceScanner.isStatementBoundaryBefore(mask, index)
                        || MODIFIERS.contains(previousWord(mask, previous)))) {
                    TypeScriptSourceScanner.blankRange(out, index, end);
                }
                // Skipping the rest of the identifier keeps words inside it from being tested
                // again.
                index = end - 1;
            }
        }
        return out.toString();
    }

    /**
     * After the ES5 pass: a reserved word as a property name after '.', as in the generator
     * helper's "iterator.return", which a Rhino 1.7-level parser rejects, becomes a quoted member
     * ("iterator[\"return\"]") with the same meaning.
     */
    public static String quoteReservedPropertyNames(String code) {
        char[] mask = TypeScriptSourceScanner.maskCode(code);
        StringBuilder out = new StringBuilder(code);
        // From the end, so the offsets still to come stay valid.
        for (int index = mask.length - 1; index >= 0; index--) {
            // A dot that follows another dot is part of a spread and is skipped; the first dot of
            // "..." is followed by a dot, reads no name and is left as well.
            if (mask[index] != '.' || (index > 0 && mask[index - 1] == '.')) {
                continue;
            }
            int name = TypeScriptSourceScanner.nextNonWhitespace(mask, index + 1);
            int end = TypeScriptSourceScanner.readIdentifier(mask, name);
            if (end > name && RESERVED_WORDS.contains(new String(mask, name, end - name))) {
                // The replacement starts at the dot, so "it.return()" becomes "it["return"]()" and
                // any space between the dot and the name is dropped.
                out.replace(index, end, "[\"" + code.substring(name, end) + "\"]");
            }
        }
        return out.toString();
    }

    /**
     * Tests the colon's context in this order: a return type after ')', a variable after let,
     * const or var, a parameter inside parentheses, then a class field; anything else returns
     * false.
     */
    private static boolean isAnnotation(char[] mask, int colon, int previous) {
        if (previous < 0) {
            return false;
        }
        char before = mask[previous];
        // For "x?: T", name is the position of x, before the '?'.
        int name = before == '?' ? TypeScriptSourceScanner.previousNonWhitespace(mask, previous - 1) : previous;
        if (name < 0) {
            return false;
        }
        if (mask[name] == ')') {
            // A return type sits between a parameter list and a body or an arrow.
            int end = typeEnd(mask, colon + 1);
            // "f(): number {" and "(a): T => a" qualify, while "c ? (a) : b" has no body or arrow
            // after the type and does not.
            return end < mask.length && (mask[end] == '{' || TypeScriptSourceScanner.startsWith(mask, end, "=>"));
        }
        if (!TypeScriptSourceScanner.isIdentifierPart(mask[name]) && mask[name] != ']' && mask[name] != '}') {
            return false;
        }
        String word = previousWord(mask, name);
        int wordStart = name - word.length() + 1;
        // declaration is the word just before the name, so "const x: T" qualifies.
        String declaration = previousWord(mask, TypeScriptSourceScanner.previousNonWhitespace(mask, wordStart - 1));
        if (declaration.equals("let") || declaration.equals("const") || declaration.equals("var")) {
            return true;
        }
        int paren = TypeScriptSourceScanner.nearestOpeningParen(mask, name);
        if (paren >= 0 && before != '?') {
            // Parameters are followed by a body, an arrow or a return type.
            int close = TypeScriptSourceScanner.findMatching(mask, paren, '(', ')');
            int after = close < 0 ? mask.length : TypeScriptSourceScanner.nextNonWhitespace(mask, close + 1);
            // In "function f(a: T) {" the parentheses are followed by '{', so the colon is a
            // parameter annotation.
            return after < mask.length && (mask[after] == '{' || mask[after] == ':'
                    || TypeScriptSourceScanner.startsWith(mask, after, "=>"));
        }
        if (paren >= 0) {
            // A '?' before the colon inside parentheses is taken as an optional parameter without
            // looking further.
            return true;
        }
        // A class field, perhaps after modifiers such as "private readonly".
        int memberStart = wordStart;
        int modifier = TypeScriptSourceScanner.previousNonWhitespace(mask, memberStart - 1);
        // Walks back over words such as "private readonly", so memberStart is the first modifier,
        // where the statement boundary is tested.
        while (MODIFIERS.contains(previousWord(mask, modifier))) {
            memberStart = modifier - previousWord(mask, modifier).length() + 1;
            modifier = TypeScriptSourceScanner.previousNonWhitespace(mask, memberStart - 1);
        }
        int brace = TypeScriptSourceScanner.findEnclosingOpeningBrace(mask, wordStart);
        return brace >= 0 && TypeScriptSourceScanner.isClassBodyOpeningBrace(mask, brace)
                && TypeScriptSourceScanner.isStatementBoundaryBefore(mask, memberStart);
    }

    /**
     * The first top-level ',', ')', ']', '}', ';', '=', '{' or line break after a type, or the
     * "=>" of an arrow function after its return type ("=>" after ')' belongs to a function type).
     */
    private static int typeEnd(char[] mask, int start) {
        int index = TypeScriptSourceScanner.nextNonWhitespace(mask, start);
        int depth = 0;
        boolean expectType = true;
        for (; index < mask.length; index++) {
            char ch = mask[index];
            // Where a type is expected, '{' opens an object type and nests; elsewhere a '{' at
            // depth 0 ends the type, as before a function body.
            if (expectType && (ch == '{' || ch == '(' || ch == '[' || ch == '<')) {
                depth++;
            } else if (ch == '(' || ch == '[' || ch == '<') {
                depth++;
            } else if ((ch == '}' || ch == ')' || ch == ']' || (ch == '>' && mask[index - 1] != '=')) && depth > 0) {
                depth--;
            } else if (depth == 0 && (",)]};{\n".indexOf(ch) >= 0
                    || (ch == '=' && (index + 1 >= mask.length || mask[index + 1] != '>'
                            || mask[TypeScriptSourceScanner.previousNonWhitespace(mask, index - 1)] != ')')))) {
                return index;
            } else if (ch == '{' && depth > 0) {
                depth++;
            }
            if (!Character.isWhitespace(ch)) {
                // An object type opens with '{' where a type is expected: after ':', '|', '&', '(',
                // '<', ',' or "=>".
                expectType = "|&(<,:".indexOf(ch) >= 0 || (ch == '>' && index > 0 && mask[index - 1] == '=');
            }
        }
        // With no terminator, the type runs to the end of the text.
        return index;
    }

    /**
     * Returns the identifier characters that end at end, inclusive, or "" when end is negative or
     * not on an identifier character.
     */
    private static String previousWord(char[] mask, int end) {
        int start = end;
        while (start >= 0 && TypeScriptSourceScanner.isIdentifierPart(mask[start])) {
            start--;
        }
        return end < 0 ? "" : new String(mask, start + 1, end - start);
    }
}
