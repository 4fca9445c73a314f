/*
 * Scans the array from maskCode, using its offsets directly in the source, and at first only
 * collects insertion points. They are applied afterwards from last to first, so each insert leaves
 * the earlier offsets valid. A bracket stack, with '`' pushed and popped as a template marker,
 * limits guarding to lines at statement level.
 */
package com.weldaza.tsmodify.typescript.syntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Ends a statement with ';' where the next line would otherwise continue it: a line that starts
 * with '(', '[', a template, '+', '-', '/' or '<' after a line with no terminator. The ';' goes
 * right after the last code character of the earlier line, so no line break is added or removed
 * and the columns of the hazard line stay.
 */
public final class TypeScriptAutomaticSemicolonGuard {
    private static final String HAZARDS = "([`+-/<";
    /** A line ending in one of these goes on into the next line on purpose. */
    private static final String CONTINUATIONS = ";,{([:?=+-*/%&|^!~<>.";
    private static final Set<String> CONTINUATION_KEYWORDS = Set.of(
            "else", "do", "in", "of", "typeof", "instanceof", "new", "void", "delete", "extends",
            "await", "yield", "case", "as", "keyof");
    /**
     * Statement heads whose ')' may end a line without ending the statement.
     */
    private static final Set<String> CONDITION_KEYWORDS = Set.of("if", "for", "while", "with");

    private TypeScriptAutomaticSemicolonGuard() {}

    public static String guard(String source) {
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        // Open brackets, with '`' for template text; only lines at statement level (no bracket or
        // a brace) are guarded.
        Deque<Character> open = new ArrayDeque<>();
        List<Integer> insertions = new ArrayList<>();
        boolean lineStart = true;
        for (int index = 0; index < mask.length; index++) {
            char ch = mask[index];
            if (ch == '\n') {
                lineStart = true;
                continue;
            }
            // Only the first code character of each line is tested, and it is tested before it
            // touches the stack, so a line that starts with '(' is judged at the depth where it
            // opens.
            if (lineStart && !Character.isWhitespace(ch)) {
                lineStart = false;
                // Example: a = b followed by a line (f)() at top level gets ';' right after b, so
                // the call is not applied to b.
                if (HAZARDS.indexOf(ch) >= 0 && (open.isEmpty() || open.peek() == '{')) {
                    int previous = TypeScriptSourceScanner.previousNonWhitespace(mask, index - 1);
                    // previous is -1 on the first code line, which therefore never gets a ';'.
                    if (previous >= 0 && !terminated(mask, previous)) {
                        insertions.add(previous + 1);
                    }
                }
            }
            // A closer on an empty stack is ignored, and any closer pops whatever opener is on
            // top.
            if (ch == '(' || ch == '[' || ch == '{') {
                open.push(ch);
            } else if ((ch == ')' || ch == ']' || ch == '}') && !open.isEmpty()) {
                open.pop();
            } else if (ch == '`') {
                if (!open.isEmpty() && open.peek() == '`') {
                    open.pop();
                } else {
                    open.push(ch);
                }
            }
        }
        if (insertions.isEmpty()) {
            return source;
        }
        StringBuilder guarded = new StringBuilder(source);
        for (int index = insertions.size() - 1; index >= 0; index--) {
            guarded.insert(insertions.get(index).intValue(), ';');
        }
        return guarded.toString();
    }

    /**
     * A line ending in ')' counts as terminated only when the paren follows if, for, while or
     * with: foo(x) stays open to the hazard, while if (x) does not. Other endings count when they
     * are a continuation character or a continuation keyword such as instanceof.
     */
    private static boolean terminated(char[] mask, int last) {
        char ch = mask[last];
        if (CONTINUATIONS.indexOf(ch) >= 0) {
            return true;
        }
        if (ch == ')') {
            // "if (a)" and loop heads take the next line as their body.
            int opening = TypeScriptSourceScanner.findOpeningParen(mask, last);
            // An unmatched ')' gives opening -1, so before is -1 and the result is false.
            int before = opening < 0 ? -1 : TypeScriptSourceScanner.previousNonWhitespace(mask, opening - 1);
            return before >= 0 && CONDITION_KEYWORDS.stream()
                    .anyMatch(keyword -> TypeScriptSourceScanner.matchesKeywordEndingAt(mask, before, keyword));
        }
        return CONTINUATION_KEYWORDS.stream()
                .anyMatch(keyword -> TypeScriptSourceScanner.matchesKeywordEndingAt(mask, last, keyword));
    }
}
