/*
 * Rewrites for, for-in and for-of loops that declare with var, so that their names are declared
 * once at the top of the enclosing function body or program. The constructor's indexing walk
 * records each such declaration, its loop kind and the names for its scope. Printing then replaces
 * each recorded declaration with bare assignments and inserts one var statement into each scope,
 * handing all other nodes to the base printer.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.syntax.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LoopDeclarationHoisting implements LoweringPass {
    @Override
    public String lower(JsProgram program) {
        return new Printer(program).print();
    }

    private static final class Printer extends JavaScriptPrinter {
        /**
         * Hoisted names for each scope node, keyed by identity; the set keeps first-seen order and
         * lists a name shared by several loops once.
         */
        final Map<JsNode, LinkedHashSet<String>> declarations = new IdentityHashMap<>();
        /**
         * These are the var statements that open a loop, and the set below holds those of for-in
         * and for-of loops, whose bare names must stay as loop targets.
         */
        final Set<JsNode> initializers = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<JsNode> iterations = Collections.newSetFromMap(new IdentityHashMap<>());

        Printer(JsProgram program) {
            super(program);
            index(program.root(), program.root());
        }

        void index(JsNode node, JsNode scope) {
            // A loop inside a nested function body hoists to that body and not to the outer scope;
            // otherwise it hoists to the root.
            if (node.is("functionBody")) scope = node;
            if (node.is("forStatement") && !node.children().isEmpty()) {
                JsNode first = node.child(0);
                if (first.is("variableStatement")
                        && program.significantTokens(first).get(0).text().equals("var")) {
                    initializers.add(first);
                    // The first token after the declaration tells for-in/for-of apart from a plain for loop.
                    for (Token token : program.significantTokens(node)) {
                        if (token.range().start() < first.range().end()) continue;
                        if (token.text().equals("in") || token.text().equals("of")) {
                            iterations.add(first);
                        }
                        break;
                    }
                    LinkedHashSet<String> names = declarations.computeIfAbsent(scope,
                            _ignored -> new LinkedHashSet<>());
                    for (JsNode declaration : first.children()) {
                        // Destructuring must already be lowered, because only a plain identifier
                        // can go into the hoisted var list.
                        if (!declaration.child(0).is("identifier")) {
                            program.fail(declaration,
                                    "Loop declaration hoisting requires lowered binding patterns");
                        }
                        names.add(text(declaration.child(0)));
                    }
                }
            }
            for (JsNode child : node.children()) index(child, scope);
        }

        @Override
        protected String render(JsNode node) {
            if (initializers.contains(node)) {
                List<String> values = new ArrayList<>();
                boolean iteration = iterations.contains(node);
                for (JsNode declaration : node.children()) {
                    // Example: for (var i = 0, j; ...) renders as i=0 and drops j, while for (var
                    // k in o) keeps only k as the loop target.
                    if (declaration.children().size() > 1) {
                        values.add(text(declaration.child(0)) + "="
                                + render(declaration.child(1)));
                    } else if (iteration) {
                        values.add(text(declaration.child(0)));
                    }
                }
                // A trailing semicolon is kept only when the original statement text ended with
                // one.
                return String.join(",", values) + (text(node).trim().endsWith(";") ? ";" : "");
            }
            if (!declarations.containsKey(node)) return super.render(node);

            // Insert after the opening brace, a shebang line and any directive prologue.
            int at = node.is("program") ? node.range().start() : node.range().start() + 1;
            if (node.is("program") && program.source().startsWith("#!")) {
                int line = program.source().indexOf('\n');
                at = line < 0 ? program.source().length() : line + 1;
            }
            for (JsNode child : node.children()) {
                if (!child.is("expressionStatement") || !child.child(0).is("stringLiteral")) break;
                at = child.range().end();
            }
            // The leading semicolon ends a directive written without one, because the var text is
            // placed right at the directive's end.
            String insertion = ";var " + String.join(",", declarations.get(node)) + ";";
            StringBuilder out = new StringBuilder();
            int cursor = node.range().start();
            boolean added = false;
            for (JsNode child : node.children()) {
                // Children and the source gaps between them are copied in order. The var text goes
                // before the first child that starts at or after the insertion point, or after the
                // loop when no child does, as in an empty body or one holding only directives.
                if (!added && at <= child.range().start()) {
                    out.append(program.source(), cursor, at).append(insertion);
                    cursor = at;
                    added = true;
                }
                out.append(program.source(), cursor, child.range().start()).append(render(child));
                cursor = child.range().end();
            }
            if (!added) {
                out.append(program.source(), cursor, at).append(insertion);
                cursor = at;
            }
            return out.append(program.source(), cursor, node.range().end()).toString();
        }
    }
}
