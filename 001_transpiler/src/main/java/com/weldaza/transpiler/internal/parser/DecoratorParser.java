/*
 * Collects a run of `@` decorators into decorator nodes, returning an empty list when the cursor
 * is not at `@`. Each decorator is either a parenthesised expression or a dotted name with
 * optional type arguments and call arguments, all kept as parts of one decoratorExpression.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayList;
import java.util.List;

final class DecoratorParser {
    private DecoratorParser() { }

    static List<SyntaxNode> parse(AbstractParseSession context, GrammarRules.Expressions expressions, GrammarRules.Types types) {
        List<SyntaxNode> decorators = new ArrayList<>();
        while (context.at("@")) {
            context.requireTypeScript();
            // The decorator node spans from `@`, while its inner decoratorExpression starts after
            // it.
            int start = context.start();
            context.take();
            int begin = context.start();
            List<SyntaxNode> parts = new ArrayList<>();
            if (context.eat("(")) { parts.add(expressions.expression(1)); context.expect(")"); }
            else {
                if (!context.identifier(context.peek())) throw context.failure(context.peek(), "Expected decorator expression");
                parts.add(context.leaf("identifier"));
                while (context.eat(".")) {
                    // Member names may be keywords, so `@a.default` is accepted.
                    if (context.peek().kind() != TokenKind.IDENTIFIER && context.peek().kind() != TokenKind.KEYWORD) throw context.failure(context.peek(), "Expected decorator member");
                    parts.add(context.leaf("propertyName"));
                }
                if (context.at("<")) { parts.add(types.typeArguments()); }
                if (context.eat("(")) {
                    // Arguments are comma-separated with an optional trailing comma, and a spread
                    // prefix is consumed before any argument.
                    while (!context.at(")")) {
                        context.eat("...");
                        parts.add(expressions.expression(2));
                        if (!context.eat(",")) break;
                    }
                    context.expect(")");
                }
            }
            decorators.add(context.node("decorator", start, context.node("decoratorExpression", begin, parts)));
        }
        return decorators;
    }
}
