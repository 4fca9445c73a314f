/*
 * Wraps `.bind(this)` calls whose bound value is a generated `$tl$callable$` function, given
 * directly or returned from an immediately called factory. The parse walk only queues text
 * insertions at offsets into the unchanged source. The text is then edited once, from the highest
 * offset down. The wrapper's declared parameter count copies the generated function's parameter
 * count.
 */
package com.weldaza.tsmodify.typescript.syntax;

import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.tsmodify.typescript.TranslanguageCompiler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;

/**
 * Rewrites generated callable wrappers for Rhino Java bindings.
 *
 * <p>Each generated {@code $tl$callable$} function bound to {@code this} is wrapped in a fixed-arity,
 * non-constructible function that forwards its call to the bound function.</p>
 */
public final class TypeScriptRhinoCallbackAdapter {

    private TypeScriptRhinoCallbackAdapter() {}

    public static String adapt(String fileName, String runtimeJavaScript) {
        // Both substring checks only let the method skip parsing; whether a call matches is
        // decided on the syntax tree.
        if (!runtimeJavaScript.contains("$tl$callable$") || !runtimeJavaScript.contains("bind")) {
            return runtimeJavaScript;
        }

        List<Insertion> insertions = new ArrayList<>();
        TranslanguageCompiler.parseJavaScript(fileName, runtimeJavaScript).walk(node -> {
            SyntaxNode function = boundArrowFunction(node, runtimeJavaScript);
            if (function != null) {
                // Arity is the size of the first 'parameters' child; without one, orElseThrow
                // throws NoSuchElementException and the whole rewrite fails.
                int arity = function.children().stream()
                        .filter(child -> child.kind().equals("parameters"))
                        .findFirst()
                        .orElseThrow()
                        .children()
                        .size();
                // For a two-parameter function, `f.bind(this)` becomes the wrapper source followed
                // by `(f.bind(this))`, with parameters `$tsmodify$arg0, $tsmodify$arg1`.
                insertions.add(new Insertion(node.range().start(), wrapper(arity) + "("));
                insertions.add(new Insertion(node.range().end(), ")"));
            }
            return true;
        });

        StringBuilder adapted = new StringBuilder(runtimeJavaScript);
        // Inserting from the highest offset down keeps every queued offset valid, since text added
        // later in the string never shifts earlier positions.
        insertions.sort(Comparator.comparingInt(Insertion::offset).reversed());
        for (Insertion insertion : insertions) {
            adapted.insert(insertion.offset(), insertion.text());
        }
        return adapted.toString();
    }

    private static SyntaxNode boundArrowFunction(SyntaxNode node, String runtimeJavaScript) {
        // Matches `<expr>.bind(this)`: a callee plus one argument list, a two-part member access
        // whose property text is 'bind', and a sole `this` argument.
        if (!node.kind().equals("argumentsExpression") || node.children().size() != 2) {
            return null;
        }
        SyntaxNode callee = node.children().get(0);
        SyntaxNode arguments = node.children().get(1);
        if (!callee.kind().equals("memberExpression") || callee.children().size() != 2
                || !text(callee.children().get(1), runtimeJavaScript).equals("bind")
                || !arguments.kind().equals("arguments") || arguments.children().size() != 1
                || !arguments.children().get(0).kind().equals("thisExpression")) {
            return null;
        }
        return generatedFunctionValue(callee.children().get(0), runtimeJavaScript);
    }

    private static SyntaxNode generatedFunctionValue(SyntaxNode expression, String runtimeJavaScript) {
        // Parentheses are peeled at each level before the shape is tested.
        expression = unwrapParentheses(expression);
        if (expression.kind().equals("functionExpression") && !expression.children().isEmpty()) {
            SyntaxNode name = expression.children().get(0);
            return name.kind().equals("identifier")
                    && text(name, runtimeJavaScript).startsWith("$tl$callable$") ? expression : null;
        }

        // Second shape: a call such as `(function(p) { return <expr>; })(...)` whose anonymous
        // factory body is one return statement; the returned expression is tested recursively.
        if (expression.kind().equals("argumentsExpression") && expression.children().size() == 2) {
            SyntaxNode factory = unwrapParentheses(expression.children().get(0));
            if (!factory.kind().equals("functionExpression") || factory.children().size() != 2
                    || !factory.children().get(0).kind().equals("parameters")) {
                return null;
            }
            SyntaxNode body = factory.children().get(1);
            if (!body.kind().equals("functionBody") || body.children().size() != 1) {
                return null;
            }
            SyntaxNode statement = body.children().get(0);
            return statement.kind().equals("returnStatement") && statement.children().size() == 1
                    ? generatedFunctionValue(statement.children().get(0), runtimeJavaScript) : null;
        }
        return null;
    }

    private static SyntaxNode unwrapParentheses(SyntaxNode expression) {
        while (expression.kind().equals("parenthesizedExpression") && expression.children().size() == 1) {
            expression = expression.children().get(0);
        }
        return expression;
    }

    private static String wrapper(int arity) {
        StringJoiner parameters = new StringJoiner(", ");
        for (int index = 0; index < arity; index++) {
            parameters.add("$tsmodify$arg" + index);
        }
        // The named inner function gets `arity` declared parameters. Its `instanceof` test against
        // its own name throws on `new`, and `apply` forwards `this` and all actual arguments.
        return "(function($tsmodify$bound) { return function $tsmodify$callback(" + parameters
                + ") { if (this instanceof $tsmodify$callback) throw new TypeError(\"Function is not a constructor\"); "
                + "return $tsmodify$bound.apply(this, arguments); }; })";
    }

    private static String text(SyntaxNode node, String source) {
        return source.substring(node.range().start(), node.range().end());
    }

    private record Insertion(int offset, String text) {}
}
