/*
 * Rejects shorthand property defaults such as `{a = 1}` that appear outside an assignment target,
 * walking the program tree with an explicit stack instead of recursion. Each stacked visit records
 * whether its node is in pattern position, and children inherit that flag except at assignments,
 * for-in/of heads and shorthand defaults.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.Program;
import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.ArrayDeque;

final class CoverGrammarValidator {
    private CoverGrammarValidator() {
    }

    static void validate(AbstractParseSession context, Program program) {
        // Pairs a node with whether it is visited inside an assignment pattern; the root starts
        // outside one.
        record Visit(SyntaxNode node, boolean pattern) {}
        ArrayDeque<Visit> pending = new ArrayDeque<>();
        pending.push(new Visit(program, false));
        while (!pending.isEmpty()) {
            Visit visit = pending.pop();
            SyntaxNode node = visit.node();
            // Skipping here also drops the whole subtree, because its children are never pushed.
            if (node.kind().equals("type") || node.kind().equals("objectType")) continue;
            boolean defaultProperty = node instanceof ParsedNode p && p.attribute("shorthandDefault").equals("true");
            if (defaultProperty && !visit.pattern()) {
                throw context.failureAt(node.range().start(), "Shorthand default is only valid in an assignment pattern");
            }
            for (int i = 0; i < node.children().size(); i++) {
                // The value of a shorthand default, such as the `1` in `{a = 1}`, is an expression
                // again, so the flag is cleared beneath it.
                boolean pattern = visit.pattern() && !defaultProperty;
                if (node.kind().equals("assignmentExpression")) {
                    // Only the left side of `x = y` is a pattern; the right side is a value even
                    // when the assignment itself is nested in a pattern.
                    pattern = i == 0;
                }
                // The head of for-in and for-of is an assignment target too, so `for ({a = 1} of
                // o)` passes. The keyword sits between the first two children.
                if (node.kind().equals("forStatement") && i == 0 && node.children().size() > 1) {
                    // Offsets are made relative to the statement's own text, so the trimmed gap
                    // between the first child's end and the second child's start is the keyword.
                    int base = node.range().start();
                    String keyword = context.text(node).substring(node.children().get(0).range().end() - base,
                            node.children().get(1).range().start() - base).trim();
                    pattern = keyword.equals("in") || keyword.equals("of");
                }
                pending.push(new Visit(node.children().get(i), pattern));
            }
        }
    }
}
