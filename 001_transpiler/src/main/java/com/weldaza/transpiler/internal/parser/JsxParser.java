/*
 * Parses a JSX element or fragment, with its attributes and children, into jsxElement nodes. The
 * private peek, at, eat and expect helpers read tokens with the JSX tag goal. Child content is
 * peeked with the JSX text goal, and embedded code in braces goes through the ordinary session
 * helpers and the expression parser. Nested elements recurse through element, and name enforces
 * the spelling rules for tag and attribute names.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayList;
import java.util.List;

final class JsxParser {
    private final AbstractParseSession context;
    private final GrammarRules.Expressions expressions;
    private final GrammarRules.Types types;

    JsxParser(AbstractParseSession context, GrammarRules.Expressions expressions,
              GrammarRules.Types types) {
        this.context = context;
        this.expressions = expressions;
        this.types = types;
    }

    private Token peek() {
        return context.peek(TokenReader.Goal.JSX_TAG);
    }

    private boolean at(String value) {
        return peek().text().equals(value);
    }

    private boolean eat(String value) {
        if (!at(value)) {
            return false;
        }
        context.take();
        return true;
    }

    private void expect(String value) {
        if (!eat(value)) {
            throw context.failure(peek(), "Expected '" + value + "' in JSX");
        }
    }

    /**
     * enter and leave bracket every element, nested ones included, and leave runs even when a
     * failure is thrown. <> leaves name empty, making a fragment whose closer must be </>.
     */
    ParsedNode element() {
        context.enter();
        try {
            int start = peek().range().start();
            expect("<");
            List<SyntaxNode> children = new ArrayList<>();
            String name = "";
            if (!at(">")) {
                int begin = peek().range().start();
                name = name(true);
                children.add(context.node("jsxTag", begin).with("name", name));
                // Type arguments right after the tag name, as in <C<T> />, are wrapped in a
                // jsxTypeArguments node.
                if (at("<")) {
                    int typeStart = peek().range().start();
                    children.add(context.node("jsxTypeArguments", typeStart, types.typeArguments()));
                }
                while (!at(">") && !at("/")) {
                    begin = peek().range().start();
                    // Inside a tag only a spread may appear in braces: {...props} parses, while
                    // {x} fails at the ... expect. Brace contents are read with the session's
                    // ordinary goal.
                    if (eat("{")) {
                        context.expect("...");
                        ParsedNode spread = expressions.expression(2);
                        context.expect("}");
                        children.add(context.node("jsxSpreadAttribute", begin, spread));
                        continue;
                    }
                    String attribute = name(false);
                    // An attribute without = keeps an empty values list, as in <input disabled />.
                    List<SyntaxNode> values = new ArrayList<>();
                    if (eat("=")) {
                        if (peek().kind() == TokenKind.STRING) {
                            int s = peek().range().start();
                            context.take();
                            values.add(context.node("jsxString", s));
                        } else if (eat("{")) {
                            values.add(expressions.expression(2));
                            context.expect("}");
                        } else if (at("<")) {
                            values.add(element());
                        } else {
                            throw context.failure(peek(), "Expected JSX attribute value");
                        }
                    }
                    children.add(
                            context.node("jsxAttribute", begin, values).with("name", attribute));
                }
                // A / before > makes a self-closing element, so no children are read.
                if (eat("/")) {
                    expect(">");
                    return context.node("jsxElement", start, children).with("name", name);
                }
            }
            expect(">");
            // The loop ends only by returning at the matching closing tag; reaching EOF first
            // fails.
            while (true) {
                Token token = context.peek(TokenReader.Goal.JSX_TEXT);
                if (token.kind() == TokenKind.EOF) {
                    throw context.failure(token, "Unterminated JSX element");
                }
                int begin = token.range().start();
                if (token.text().equals("<")) {
                    // Either the closing tag or a nested element
                    AbstractParseSession.Mark mark = context.mark();
                    context.take();
                    if (eat("/")) {
                        String closing = at(">") ? "" : name(true);
                        expect(">");
                        if (!name.equals(closing)) {
                            throw context.failure(
                                    token, "JSX closing tag does not match '" + name + "'");
                        }
                        return context.node("jsxElement", start, children).with("name", name);
                    }
                    context.restore(mark);
                    children.add(element());
                } else if (token.text().equals("{")) {
                    // {} gives a jsxExpression with no children, and {...x} gives a
                    // jsxSpreadChild.
                    context.take();
                    List<SyntaxNode> values = new ArrayList<>();
                    boolean spread = context.eat("...");
                    if (spread || !context.at("}")) {
                        values.add(expressions.expression(2));
                    }
                    context.expect("}");
                    children.add(
                            context.node(
                                    spread ? "jsxSpreadChild" : "jsxExpression", begin, values));
                } else {
                    // Any other token read in text mode becomes a jsxText node covering it.
                    context.take();
                    children.add(context.node("jsxText", begin));
                }
            }
        } finally {
            context.leave();
        }
    }

    /**
     * member allows . separators and is true only for tags, so attribute names cannot be dotted.
     * Segments are joined with -, : or . and must be identifiers or keywords. : may appear once
     * and never after a ., and . may not follow : or any -. So data-id, svg:rect and Foo.Bar pass,
     * while a:b:c, a:b.c and a-b.c fail.
     */
    private String name(boolean member) {
        Token first = peek();
        if (first.kind() != TokenKind.IDENTIFIER && first.kind() != TokenKind.KEYWORD) {
            throw context.failure(first, "Expected JSX name");
        }
        // Only the first token is checked for a backslash.
        if (first.text().indexOf('\\') >= 0) {
            throw context.failure(first, "Escapes are not permitted in JSX names");
        }
        var result = new StringBuilder(context.take().text());
        boolean namespace = false;
        boolean dotted = false;
        while (at("-") || at(":") || (member && at("."))) {
            int previousEnd = context.last().range().end();
            Token separator = context.take();
            if (separator.text().equals(":")) {
                if (namespace || dotted) {
                    throw context.failure(separator, "Invalid JSX namespace");
                }
                namespace = true;
            }
            if (separator.text().equals(".")) {
                if (namespace || result.indexOf("-") >= 0) {
                    throw context.failure(separator, "Invalid JSX member name");
                }
                dotted = true;
            }
            Token part = peek();
            if (part.kind() != TokenKind.IDENTIFIER && part.kind() != TokenKind.KEYWORD) {
                throw context.failure(part, "Expected JSX name segment");
            }
            // previousEnd is where the token before the separator ended, so any gap on either side
            // fails; for example a - b is rejected.
            if (separator.range().start() != previousEnd
                    || part.range().start() != separator.range().end()) {
                throw context.failure(part, "Whitespace in JSX name");
            }
            // After a ., a segment token that itself contains - is rejected.
            if (dotted && part.text().indexOf('-') >= 0) {
                throw context.failure(part, "Invalid JSX member name");
            }
            result.append(separator.text()).append(context.take().text());
        }
        return result.toString();
    }
}
