/*
 * Walks a JsProgram tree in pre-order and stops with a TargetFailure on the first node the chosen
 * target cannot express. Both entry points share one walk; the output flag decides whether the
 * rules for syntax that lowerings should have removed apply. A count of enclosing functions,
 * passed down the walk, tells top-level await apart from await inside a function. ES5 goes to
 * Es5SyntaxValidator, ES6 and ES2021 go through check, and any other target is walked with no rule
 * applied.
 */
package com.weldaza.transpiler.internal.emit;

import com.weldaza.transpiler.JavaScriptTarget;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;

import java.util.Set;

/**
 * Checks a program against a target, before lowering (input) and after it (output). Failures
 * throw through program.fail.
 */
public final class SyntaxTargetValidator {
    /**
     * Kinds that open a function body, counted so an await inside one is not taken as top-level.
     */
    private static final Set<String> FUNCTIONS = Set.of("functionDeclaration", "functionExpression", "arrowFunction",
            "methodDeclaration", "constructorDeclaration", "staticBlock");
    /**
     * Operators newer than ES6. Any node whose operator attribute is one of them fails in ES6
     * output.
     */
    private static final Set<String> ES2021_OPERATORS = Set.of("**", "**=", "??", "??=", "||=", "&&=");

    /**
     * Input may still hold syntax that the lowerings remove; only what no lowering can remove fails.
     */
    public void validateInput(JsProgram program, JavaScriptTarget target) {
        // Starts at depth 0 with output false, so check returns before its output-only rules.
        walk(program, program.root(), target, false, 0);
    }

    public void validate(JsProgram program, JavaScriptTarget target) {
        // With output true every rule applies, including leftover await, using and class syntax.
        walk(program, program.root(), target, true, 0);
    }

    /**
     * functions is the number of enclosing function bodies. It is passed by value, so siblings
     * never see each other's increment, and it rises only after the node itself is checked, so a
     * function node counts as outside its own body.
     */
    private void walk(JsProgram program, JsNode node, JavaScriptTarget target, boolean output, int functions) {
        // Es5SyntaxValidator is called for every node of the walk, not just the root.
        if (target == JavaScriptTarget.ES5) {
            Es5SyntaxValidator.validate(program, node, output);
            // ES5 lowering keeps a top-level await and turns a top-level for await into a plain
            // for-of, so top-level await fails on input.
            if (functions == 0 && (node.is("unaryExpression") && node.attribute("operator").equals("await") || node.attribute("await").equals("true")))
                program.fail(node, "Top-level await exceeds ES5");
        } else if (target == JavaScriptTarget.ES6 || target == JavaScriptTarget.ES2021) check(program, node, target, output, functions);
        // An object-literal method has no function kind of its own, so an objectMember with a
        // functionBody child also counts.
        if (FUNCTIONS.contains(node.kind()) || node.is("objectMember") && node.children().stream().anyMatch(c -> c.is("functionBody"))) functions++;
        for (JsNode child : node.children()) walk(program, child, target, output, functions);
    }

    private void check(JsProgram program, JsNode node, JavaScriptTarget target, boolean output, int functions) {
        boolean es6 = target == JavaScriptTarget.ES6;
        // The same kinds that TypeScriptTranspiler.analyze rejects for ES6.
        if (es6 && (node.is("bigintLiteral") || node.is("importExpression") || node.is("importMetaExpression")))
            program.fail(node, "ES6 cannot represent " + node.kind());
        // Only the program node runs this, so a hashbang is reported once. It must be the first
        // two characters of the source.
        if (node.is("program") && program.source().startsWith("#!")) program.fail(node, "Hashbang syntax exceeds " + target);
        if (node.is("regularExpression")) {
            String literal = program.text(node);
            // The flags are whatever follows the last slash of the literal text. For example,
            // /a/gs gives gs, and s fails for ES6 only.
            String flags = literal.substring(literal.lastIndexOf('/') + 1);
            for (int i = 0; i < flags.length(); i++)
                if ((es6 ? "gimuy" : "gimsuy").indexOf(flags.charAt(i)) < 0) program.fail(node, "Regular expression flags exceed " + target);
        }
        // Input may still hold what lowerings remove, so the rules below apply to output only.
        if (!output) return;
        boolean await = node.is("unaryExpression") && node.attribute("operator").equals("await") || node.attribute("await").equals("true");
        // Await fails anywhere in ES6 output but only at top level in ES2021 output, while a using
        // declaration fails in either.
        if (await && (es6 || functions == 0) || node.attribute("using").equals("true"))
            program.fail(node, "Syntax remains in " + target + " output: " + (await ? "await" : "using"));
        if (node.is("propertyDeclaration") || node.is("privateIdentifier") || node.is("staticBlock"))
            program.fail(node, "Class syntax remains in " + target + " output: " + node.kind());
        // What follows is syntax that ES2021 has, so only ES6 output checks it.
        if (!es6) return;
        if (node.attribute("async").equals("true")) program.fail(node, "Async function remains in ES6 output");
        if (node.is("optionalMemberExpression") || ES2021_OPERATORS.contains(node.attribute("operator")))
            program.fail(node, "Syntax newer than ES6 remains in output: " + node.kind());
        if (node.is("objectMember") && node.attribute("spread").equals("true"))
            program.fail(node, "Object spread remains in ES6 output");
        if (node.is("objectBinding") && node.children().stream().anyMatch(c -> c.is("restBinding")))
            program.fail(node, "Object rest remains in ES6 output");
        if ((node.is("numericLiteral") || node.is("bigintLiteral")) && program.text(node).indexOf('_') >= 0)
            program.fail(node, "Numeric separator remains in ES6 output");
        // A second child that is a block means no binding sits between the two blocks. The text
        // between them then tells catch from finally, as in try {} catch {} versus try {} finally
        // {}.
        if (node.is("tryStatement") && node.children().size() >= 2 && node.child(1).is("block")
                && program.source().substring(node.child(0).range().end(), node.child(1).range().start()).trim().equals("catch"))
            program.fail(node, "Optional catch binding remains in ES6 output");
    }
}
