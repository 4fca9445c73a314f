/*
 * Parses JavaScript and TypeScript expressions into ParsedNode trees by precedence climbing:
 * prefix reads one operand, and expression keeps extending it with member access, calls, tagged
 * templates, type arguments, postfix and TypeScript operators, the conditional and binary
 * operators ranked by precedence. Array and object literals are first parsed as ordinary
 * expressions, and requireAssignable checks them as destructuring patterns once an assignment
 * operator follows, so one tree serves both readings. Token position and grammar flags such as
 * strict, allowIn, async and generator live in the shared session, which some productions set and
 * restore around nested parses. Function, class, binding-name and type productions are handed to
 * the other grammar rule objects passed in.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Expression productions including assignment target validation. */
final class ExpressionParser implements GrammarRules.Expressions {
    /**
     * Shared token cursor and grammar state; every production here reads, consumes and rewinds
     * through it, so this class keeps no parse state of its own.
     */
    private final AbstractParseSession context;
    private final GrammarRules.Bindings bindings;
    private final GrammarRules.Functions functions;
    private final GrammarRules.Classes classes;
    private final GrammarRules.Types types;

    ExpressionParser(AbstractParseSession context, GrammarRules.Bindings bindings,
                     GrammarRules.Functions functions, GrammarRules.Classes classes,
                     GrammarRules.Types types) {
        this.context = context;
        this.bindings = bindings;
        this.functions = functions;
        this.classes = classes;
        this.types = types;
    }

    @Override
    public ParsedNode expression(int minimum) {
        // enter and leave are paired through the finally below, so they stay balanced even when a
        // ParseFailure escapes.
        context.enter();
        try {
            ParsedNode left = prefix();
            while (true) {
                // Each node built in this pass starts where the leftmost operand started, so
                // a.b(c) spans from a.
                int start = left.range().start();
                String operator = context.peek().text();
                if (operator.equals(".") || operator.equals("?.")) {
                    context.take();
                    List<SyntaxNode> children = new ArrayList<>(List.of(left));
                    // ?.( is an optional call and ?.[ an optional index; both become an
                    // optionalMemberExpression, told apart only by the kind of the second child.
                    if (operator.equals("?.") && context.at("(")) {
                        children.add(arguments());
                    } else if (operator.equals("?.") && context.eat("[")) {
                        // Brackets parse at level 1, so a comma expression may appear inside.
                        children.add(expression(1));
                        context.expect("]");
                    } else {
                        children.add(context.at("#") ? PrivateNames.parse(context) : bindings.identifierName());
                    }
                    left = context.node(operator.equals("?.") ? "optionalMemberExpression" : "memberExpression", start, children);
                    continue;
                } else if (context.eat("[")) {
                    ParsedNode key = expression(1);
                    context.expect("]");
                    left = context.node("memberExpression", start, left, key);
                    continue;
                } else if (context.at("(")) {
                    // A plain call becomes an argumentsExpression; new with arguments is built
                    // separately in newExpression.
                    left = context.node("argumentsExpression", start, left, arguments());
                    continue;
                } else if (context.at("`")) {
                    left = context.node("taggedTemplateExpression", start, left, template(false));
                    continue;
                } else if (context.at("<") && (context.language() == SourceParser.Language.TYPESCRIPT
                    || context.language() == SourceParser.Language.TSX
                    || context.language() == SourceParser.Language.TS) && !context.newline()) {
                    // The type-argument parse is speculative: mark saves the cursor so a failed or
                    // rejected attempt can rewind.
                    AbstractParseSession.Mark mark = context.mark();
                    ParsedNode arguments = null;
                    try {
                        arguments = types.typeArguments();
                        // A valid type-argument list may instantiate an outer call; leave
                        // binary < . . . > expressions to the relational path.
                        if (!(context.at("(") || context.at("`") || (minimum == 17
                            && (context.at("{") || context.at("implements"))))) {
                            // For a < b > c the list <b> parses but c follows, so it is dropped
                            // and the relational reading stays; f<T>(x) and f<T>`s` keep it.
                            arguments = null;
                        }
                    } catch (ParseFailure failure) {
                        if (failure.limit) {
                            // Resource-bound diagnostics are never parser alternatives.
                            throw failure;
                        }
                        // Only a plain syntax error means the tokens were not type arguments; any
                        // other diagnostic is a real error and propagates.
                        if (!failure.diagnostic.code().equals("TS_SYNTAX")) {
                            throw failure;
                        }
                    }
                    if (arguments != null) {
                        left = context.node("instantiationExpression", start, left, arguments);
                        continue;
                    }
                    // Rewinds to the < still held in operator, which the binary path below then
                    // parses as less-than at precedence 10.
                    context.restore(mark);
                }
                // A postfix ! is a non-null assertion only on the same line; after a line break
                // the binary path gives ! precedence -1 and the expression ends.
                if (context.at("!") && !context.newline()) {
                    context.requireTypeScript();
                    ParsedNode assertion = context.leaf("typeModifier");
                    left = context.node("nonNullExpression", start, left, assertion);
                } else if ((context.at("++") || context.at("--")) && !context.newline()) {
                    // Postfix ++ and -- need a simple target, so pattern is false: a++ passes,
                    // while [a]++ and f()++ fail.
                    requireAssignable(left, false);
                    context.take();
                    left = context.node("updateExpression", start, left);
                } else if ((context.at("as") || context.at("satisfies")) && minimum <= 11 && !context.newline()) {
                    context.requireTypeScript();
                    int begin = context.start();
                    context.take();
                    ParsedNode erased = context.node("typeAssertion", begin, types.type(1));
                    left = context.node("assertionExpression", start, left, erased);
                } else if (context.at("?") && minimum <= 3) {
                    context.take();
                    ParsedNode yes = expression(2);
                    context.expect(":");
                    ParsedNode no = expression(2);
                    left = context.node("conditionalExpression", start, left, yes, no);
                } else {
                    // Tokens that are not binary operators get -1, which is below any positive
                    // minimum, so the expression ends there.
                    int precedence = precedence(operator);
                    // With allowIn off, in ends the expression rather than acting as an operator;
                    // the parenthesized case in prefix turns it back on.
                    if (precedence < minimum || operator.equals("in") && !context.grammar.allowIn) return left;
                    context.take();
                    if (precedence == 2) {
                        // Only plain = lets an array or object literal on the left become a
                        // destructuring pattern; compound operators such as += need a simple
                        // target.
                        requireAssignable(left, operator.equals("="));
                    }
                    // -a ** b is rejected, while (-a) ** b passes because its left kind is
                    // parenthesizedExpression, and ++a ** b because ++a is an update expression.
                    // The check follows take(), so last() is the ** token.
                    if (operator.equals("**") && left.kind().equals("unaryExpression")
                        && !Set.of("++", "--").contains(left.attribute("operator"))) {
                        throw context.failure(context.last(), "Unary expression before exponentiation requires parentheses");
                    }
                    // Assignment and ** recurse at their own level, which makes them
                    // right-associative: a = b = c gives a = (b = c). Other operators recurse one
                    // level higher, so a - b - c stops after b and folds to (a - b) - c.
                    ParsedNode right = expression(precedence == 2 || operator.equals("**") ? precedence : precedence + 1);
                    // Mixing ?? with && or || without parentheses fails: in a ?? b || c the left
                    // operand is already a ?? b when || is reached. Only the direct operands'
                    // operator attributes are read, so (a ?? b) || c passes.
                    if (Set.of("??", "&&", "||").contains(operator)
                        && (mixedNullish(left, operator) || mixedNullish(right, operator))) {
                        throw context.failure(context.last(), "Nullish and logical operators require parentheses when mixed");
                    }
                    // The comma operator at level 1 also becomes a binaryExpression, with operator
                    // ",".
                    left = context.node(precedence == 2 ? "assignmentExpression" : "binaryExpression", start, left, right)
                        .with("operator", operator);
                }
            }
        } finally {
            context.leave();
        }
    }

    /**
     * True when the operand is itself an operator of the other family: && or || under ??, and ??
     * under && or ||.
     */
    private boolean mixedNullish(ParsedNode node, String operator) {
        String other = node.attribute("operator");
        return operator.equals("??") ? other.equals("&&") || other.equals("||") : other.equals("??");
    }

    /**
     * Higher binds tighter. The conditional at level 3 is handled before this table, and unary
     * operands parse at 15, above every entry here.
     */
    private static int precedence(String operator) {
        return switch (operator) {
            case "," -> 1;
            case "=", "+=", "-=", "*=", "/=", "%=", "**=", "<<=", ">>=", ">>>=", "&=", "|=", "^=", "&&=", "||=", "??=" -> 2;
            case "??", "||" -> 4;
            case "&&" -> 5;
            case "|" -> 6;
            case "^" -> 7;
            case "&" -> 8;
            case "==", "!=", "===", "!==" -> 9;
            case "<", ">", "<=", ">=", "in", "instanceof" -> 10;
            case "<<", ">>", ">>>" -> 11;
            case "+", "-" -> 12;
            case "*", "/", "%" -> 13;
            case "**" -> 14;
            default -> -1;
        };
    }

    /**
     * Parses one operand: a literal, keyword form, grouped or bracketed form, unary, await or
     * yield expression, private name, arrow function or plain identifier. Keyword cases that do
     * not match their special form leave the switch and reach the identifier check at the end.
     */
    private ParsedNode prefix() {
        // Peeks with the regular-expression goal so a / in operand position is read as a regex
        // literal, not division.
        Token token = context.peek(TokenReader.Goal.REGULAR_EXPRESSION);
        int start = token.range().start();
        // Arrow functions are tried first because (a, b) => and a => begin like a grouped
        // expression or an identifier; arrowAhead decides from the tokens that follow.
        if ((context.at("(") || context.at("<") || context.at("async") || context.identifier(token)) && functions.arrowAhead()) {
            return functions.arrow();
        }
        token = context.peek(TokenReader.Goal.REGULAR_EXPRESSION);
        switch (token.kind()) {
            case NUMBER, BIGINT -> {
                // In strict mode a number of two or more characters starting with 0 and a digit
                // fails: 017 and 08 are rejected, while 0, 0.5 and 0x1F pass; BigInt tokens are
                // not checked.
                if (context.grammar.strict && token.kind() == TokenKind.NUMBER && token.text().length() > 1
                    && token.text().charAt(0) == '0' && Character.isDigit(token.text().charAt(1))) {
                    throw context.failure(token, "Legacy numeric literal in strict mode");
                }
                return context.leaf(token.kind() == TokenKind.NUMBER ? "numericLiteral" : "bigintLiteral");
            }
            case STRING -> {
                if (context.grammar.strict && legacyStringEscape(token.text())) {
                    throw context.failure(token, "Legacy escape in strict mode");
                }
                return context.leaf("stringLiteral");
            }
            case REGULAR_EXPRESSION -> {
                context.take();
                return context.node("regularExpression", start);
            }
            default -> {
                String value = token.text();
                switch (value) {
                    case "this" -> { return context.leaf("thisExpression"); }
                    case "super" -> { return context.leaf("superExpression"); }
                    case "true", "false", "null" -> { return context.leaf("literal"); }
                    case "[" -> { return array(); }
                    case "{" -> { return object(); }
                    case "`" -> { return template(false); }
                    case "function" -> { return functions.function(true); }
                    case "class", "@" -> { return classes.classDeclaration(true); }
                    case "async" -> {
                        // async not followed by function leaves the switch and is parsed as an
                        // identifier below.
                        if (context.nextText().equals("function")) return functions.function(true);
                    }
                    case "new" -> {
                        context.take();
                        // new.target and import.meta are recognised after the keyword is consumed;
                        // any other token starts a constructor call or a dynamic import.
                        if (context.eat(".")) {
                            context.expect("target");
                            return context.node("newTargetExpression", start);
                        }
                        return newExpression(start);
                    }
                    case "import" -> {
                        context.take();
                        if (context.eat(".")) {
                            context.expect("meta");
                            // Seeing import.meta marks the source as a module in the shared
                            // grammar state.
                            context.grammar.module = true;
                            return context.node("importMetaExpression", start);
                        }
                        // Dynamic import reuses arguments, so it needs the opening parenthesis.
                        return context.node("importExpression", start, arguments());
                    }
                    case "(" -> {
                        context.take();
                        // Inside parentheses in is always an operator, even where the enclosing
                        // context turned allowIn off; finally restores the old value, even on
                        // failure.
                        boolean oldIn = context.grammar.allowIn;
                        context.grammar.allowIn = true;
                        ParsedNode inner;
                        try { inner = expression(1); } finally { context.grammar.allowIn = oldIn; }
                        context.expect(")");
                        return context.node("parenthesizedExpression", start, inner);
                    }
                    case "<" -> {
                        // With JSX enabled a < in operand position starts an element; otherwise it
                        // begins a TypeScript <T>value assertion.
                        if (context.jsx()) return new JsxParser(context, this, types).element();
                        context.requireTypeScript();
                        context.take();
                        ParsedNode type = types.type(0);
                        context.greater();
                        ParsedNode erased = context.node("typeAssertion", start, type);
                        // The asserted operand parses at 15, so <T>a + b asserts only a.
                        return context.node("assertionExpression", start, erased, expression(15));
                    }
                    case "!", "~", "+", "-", "typeof", "void", "delete", "++", "--", "await" -> {
                        // await fails only inside a function that is not async; at function depth
                        // 0 it is accepted here.
                        if (value.equals("await") && context.grammar.functionDepth > 0 && !context.grammar.async) {
                            throw context.failure(token, "await outside async function");
                        }
                        context.take();
                        // The operand parses at 15, above every binary precedence, so -a * b
                        // yields (-a) * b, and the exponent rule in expression then rejects -a **
                        // b.
                        ParsedNode operand = expression(15);
                        if (value.equals("delete") && context.grammar.strict && operand.kind().equals("identifier")) {
                            throw context.failure(token, "Deleting an identifier in strict mode");
                        }
                        // Prefix ++ and -- check their operand as a simple target, as the postfix
                        // forms do.
                        if (value.equals("++") || value.equals("--")) requireAssignable(operand, false);
                        return context.node("unaryExpression", start, operand).with("operator", value);
                    }
                    case "yield" -> {
                        // Outside a generator, yield leaves the switch and is treated as an
                        // identifier.
                        if (context.grammar.generator) {
                            context.take();
                            List<SyntaxNode> children = new ArrayList<>();
                            // yield has no argument when the next token is on a new line, is a
                            // closing or separating token, or is the end of input; otherwise an
                            // optional * and one assignment-level expression follow.
                            if (!context.newline() && !Set.of(";", "}", ")", "]", ",").contains(context.peek().text())
                                && !context.end()) {
                                context.eat("*");
                                children.add(expression(2));
                            }
                            return context.node("yieldExpression", start, children);
                        }
                    }
                    case "#" -> {
                        ParsedNode name = PrivateNames.parse(context);
                        // A private name is valid here only as the left side of #x in obj; the in
                        // itself is parsed by the binary loop in expression.
                        if (!context.at("in")) {
                            throw context.failure(token, "A private name requires the in operator");
                        }
                        return name;
                    }
                    default -> {
                    }
                }
            }
        }
        if (context.identifier(token)) {
            // A reserved word spelled with a backslash escape fails even when identifier accepts
            // the token.
            if (token.kind() == TokenKind.KEYWORD && token.text().contains("\\")) {
                throw context.failure(token, "Escaped reserved keyword");
            }
            return context.leaf("identifier");
        }
        throw context.failure(token, "Expected expression");
    }

    /**
     * Parses the callee of new as an operand plus any ., [ ] or type-argument suffixes but no
     * calls, so the first (...) becomes the constructor arguments. In new a.b(c)(d) the
     * newExpression takes (c) and the caller's loop applies (d) to it. A nested new in the callee
     * goes through prefix, so new new X()() works.
     */
    private ParsedNode newExpression(int start) {
        context.enter();
        try {
        ParsedNode callee = prefix();
        while (true) {
            int begin = callee.range().start();
            if (context.eat(".")) {
                callee = context.node("memberExpression", begin, callee, context.at("#") ? PrivateNames.parse(context) : bindings.identifierName());
            } else if (context.eat("[")) {
                ParsedNode key = expression(1);
                context.expect("]");
                callee = context.node("memberExpression", begin, callee, key);
            } else if (context.at("<") && (context.language() == SourceParser.Language.TYPESCRIPT
                || context.language() == SourceParser.Language.TSX
                || context.language() == SourceParser.Language.TS)) {
                AbstractParseSession.Mark mark = context.mark();
                ParsedNode typeArguments;
                try {
                    typeArguments = types.typeArguments();
                } catch (ParseFailure failure) {
                    if (failure.limit) {
                        throw failure;
                    }
                    // Unlike in expression, any failure that is not a limit rewinds and ends the
                    // callee, and a list that parses is kept whatever follows it.
                    context.restore(mark);
                    break;
                }
                callee = context.node("instantiationExpression", begin, callee, typeArguments);
            } else {
                break;
            }
        }
        // A ?. right after the callee, as in new a?.b(), fails.
        if (context.at("?.")) throw context.failure(context.peek(), "Optional chain cannot be a new constructor");
        // Without parentheses, as in new X, the node holds only the callee.
        return context.at("(")
            ? context.node("newExpression", start, callee, arguments())
            : context.node("newExpression", start, callee);
        } finally {
            context.leave();
        }
    }

    /**
     * Scans the characters between the quotes for a backslash followed by 1 to 9, or by 0 and
     * another digit; a lone backslash-zero passes. The ++i skips the escaped character, so an
     * escaped backslash followed by 1 is not read as an escape.
     */
    private boolean legacyStringEscape(String text) {
        for (int i = 1; i < text.length() - 1; i++) {
            if (text.charAt(i) != '\\') continue;
            char next = text.charAt(++i);
            if (next >= '1' && next <= '9' || next == '0' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each argument parses at level 2 so commas separate arguments. A comma before ) is accepted
     * because the loop checks for ) first, while an empty slot, as in f(a,,b), reaches prefix and
     * fails with Expected expression.
     */
    private ParsedNode arguments() {
        int start = context.start();
        context.expect("(");
        List<SyntaxNode> children = new ArrayList<>();
        while (!context.at(")")) {
            context.eat("...");
            children.add(expression(2));
            if (!context.eat(",")) break;
        }
        context.expect(")");
        return context.node("arguments", start, children);
    }

    /**
     * Elements parse at level 2; spreads are wrapped in spreadElement nodes so requireAssignable
     * can find rest elements, and trailingComma lets it reject [...a,] as a pattern.
     */
    private ParsedNode array() {
        int start = context.start();
        context.expect("[");
        List<SyntaxNode> children = new ArrayList<>();
        boolean trailingComma = false;
        while (!context.at("]")) {
            // A hole adds no child, so its comma also counts: [...a, ,] = x must fail as a rest
            // element that is not last.
            if (context.eat(",")) {
                // In [a,,] the comma after a leaves trailingComma false, then the hole's comma,
                // directly before ], sets it true.
                trailingComma = context.at("]");
                continue;
            }
            int begin = context.start();
            boolean spread = context.eat("...");
            ParsedNode value = expression(2);
            children.add(spread ? context.node("spreadElement", begin, value) : value);
            if (!context.eat(",")) break;
            // trailingComma records only whether the last comma, after an element or a hole, is
            // directly followed by ].
            trailingComma = context.at("]");
        }
        context.expect("]");
        return context.node("arrayLiteral", start, children).with("trailingComma", Boolean.toString(trailingComma));
    }

    /**
     * Builds one objectMember per member, whose child count records its form: one child for a
     * spread or shorthand, two for key: value or shorthand = default, three or more for a method
     * or accessor. requireAssignable relies on that count to reject methods in patterns.
     */
    private ParsedNode object() {
        int start = context.start();
        context.expect("{");
        List<SyntaxNode> children = new ArrayList<>();
        boolean trailingComma = false;
        while (!context.at("}")) {
            int begin = context.start();
            List<SyntaxNode> parts = new ArrayList<>();
            boolean shorthandDefault = false;
            boolean spread = context.eat("...");
            boolean memberAsync = false;
            boolean memberGenerator = false;
            if (spread) {
                parts.add(expression(2));
            } else {
                // async is a modifier only when the next token cannot follow a plain key; in
                // {async: 1}, {async() {}} or {async} the word itself is the key.
                boolean async = context.at("async") && !Set.of("(", ":", ",", "}", "=", "<").contains(context.nextText());
                memberAsync = async;
                if (async) context.take();
                boolean generator = context.eat("*");
                memberGenerator = generator;
                String accessor = "";
                // get and set are read the same way, so {get: 1} and {get() {}} keep get as the
                // key.
                if ((context.at("get") || context.at("set")) && !Set.of("(", ":", ",", "}", "=", "<").contains(context.nextText())) {
                    accessor = context.take().text();
                }
                ParsedNode key = bindings.propertyName();
                parts.add(key);
                if (context.eat(":")) {
                    parts.add(expression(2));
                } else if (context.eat("=")) {
                    // name = value is allowed only on a shorthand identifier; it is kept with
                    // shorthandDefault set, which requireAssignable reads when the literal becomes
                    // a pattern.
                    if (!bindings.identifierToken(key)) throw context.failure(context.last(), "Default requires a shorthand identifier");
                    shorthandDefault = true;
                    parts.add(expression(2));
                } else if (context.at("(") || context.at("<")) {
                    // The method body parses with async and generator taken from this member's
                    // modifiers, and finally restores the enclosing function's flags, even on
                    // failure.
                    boolean oldAsync = context.grammar.async, oldGenerator = context.grammar.generator;
                    context.grammar.async = async;
                    context.grammar.generator = generator;
                    try {
                        if (context.at("<")) parts.add(types.typeParameters());
                        ParsedNode parameters = functions.parameters(false);
                        parts.add(parameters);
                        functions.checkAccessor(accessor, parameters);
                        if (context.at(":")) parts.add(types.annotation());
                        parts.add(functions.functionBody(parameters, true, false));
                    } finally {
                        context.grammar.async = oldAsync;
                        context.grammar.generator = oldGenerator;
                    }
                } else if (!bindings.identifierToken(key)) {
                    // A bare key without a value must be an identifier to count as shorthand, so
                    // {1} fails here.
                    throw context.failure(context.peek(), "Expected property value");
                }
            }
            children.add(context.node("objectMember", begin, parts)
                .with("shorthandDefault", Boolean.toString(shorthandDefault))
                .with("spread", Boolean.toString(spread))
                .with("async", Boolean.toString(memberAsync))
                .with("generator", Boolean.toString(memberGenerator)));
            if (!context.eat(",")) break;
            trailingComma = context.at("}");
        }
        context.expect("}");
        return context.node("objectLiteral", start, children).with("trailingComma", Boolean.toString(trailingComma));
    }

    @Override
    public void requireAssignable(ParsedNode value, boolean pattern) {
        if (value.kind().equals("parenthesizedExpression") || value.kind().equals("nonNullExpression")) {
            requireAssignable((ParsedNode) value.children().get(0), pattern);
            return;
        }
        if (value.kind().equals("identifier")) {
            // In strict mode assigning to eval or arguments fails.
            if (context.grammar.strict && Set.of("eval", "arguments").contains(context.text(value))) {
                throw context.failure(context.last(), "Invalid strict mode assignment");
            }
            return;
        }
        if (value.kind().equals("memberExpression")) {
            // The base of a member chain is found by following first children; if it is an
            // optional chain, as in a?.b.c = 1, control falls to the final failure, while a.b[c] =
            // 1 returns here.
            SyntaxNode base = value.children().get(0);
            while (base.kind().equals("memberExpression")) base = base.children().get(0);
            if (!base.kind().equals("optionalMemberExpression")) return;
        }
        if (pattern && value.kind().equals("arrayLiteral")) {
            for (SyntaxNode item : value.children()) {
                ParsedNode element = (ParsedNode) item;
                if (element.kind().equals("spreadElement")) {
                    // A rest element must be the last child with no comma after it, so [...a, b]
                    // and [...a,] both fail.
                    if (item != value.children().get(value.children().size() - 1)
                        || value.attribute("trailingComma").equals("true")) {
                        throw context.failure(context.last(), "Rest element must be last");
                    }
                    // The rest's own target is then checked like any other element.
                    element = (ParsedNode) element.children().get(0);
                }
                assignmentElement(element);
            }
            return;
        }
        if (pattern && value.kind().equals("objectLiteral")) {
            for (SyntaxNode member : value.children()) {
                ParsedNode property = (ParsedNode) member;
                // Three or more children mean a method or accessor, which cannot be a target.
                if (property.children().size() > 2) throw context.failure(context.last(), "Method cannot be an assignment target");
                if (property.attribute("spread").equals("true")) {
                    if (member != value.children().get(value.children().size() - 1)
                        || value.attribute("trailingComma").equals("true")) {
                        throw context.failure(context.last(), "Rest property must be last");
                    }
                    // A rest property is checked with pattern false, so {...a.b} passes while a
                    // nested pattern such as {...[a]} fails.
                    requireAssignable((ParsedNode) member.children().get(0), false);
                } else if (member.children().size() == 1 || property.attribute("shorthandDefault").equals("true")) {
                    // For shorthand members the key is the bound name; its text goes through
                    // IdentifierRules.spelling before the strict-mode eval and arguments check.
                    String binding = IdentifierRules.spelling(context.text(member.children().get(0)));
                    if (context.grammar.strict && Set.of("eval", "arguments").contains(binding)) {
                        throw context.failure(context.last(), "Invalid strict assignment");
                    }
                } else {
                    // For key: target the value child is the target, possibly carrying a default.
                    assignmentElement((ParsedNode) member.children().get(1));
                }
            }
            return;
        }
        throw context.failure(context.last(), "Invalid assignment target");
    }

    /**
     * A pattern element may carry a default: for [a = 1] the target a is checked, not the whole
     * assignment. Other operators are not unwrapped, so [a += 1] = x fails as an
     * assignmentExpression target.
     */
    private void assignmentElement(ParsedNode element) {
        if (element.kind().equals("assignmentExpression") && element.attribute("operator").equals("=")) {
            requireAssignable((ParsedNode) element.children().get(0), true);
        } else {
            requireAssignable(element, true);
        }
    }

    @Override
    public ParsedNode initializer(String kind) {
        int start = context.start();
        return context.node(kind, start, expression(2));
    }

    @Override
    public ParsedNode template(boolean type) {
        int start = context.start();
        context.expect("`");
        List<SyntaxNode> children = new ArrayList<>();
        while (!context.at("`")) {
            if (context.eat("${")) {
                children.add(type ? types.type(0) : expression(1));
                context.expect("}");
            } else if (context.peek().kind() == TokenKind.TEMPLATE) {
                context.take();
            } else {
                throw context.failure(context.peek(), "Expected template text");
            }
        }
        context.expect("`");
        return context.node(type ? "templateType" : "templateLiteral", start, children);
    }
}
