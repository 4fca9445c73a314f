/*
 * Parses function declarations and expressions, TypeScript overload signatures, parameter lists,
 * function bodies and arrow functions into ParsedNode trees. It also raises early errors such as
 * duplicate, rest-misplaced or strict-reserved parameters. function and arrow read the header,
 * then call parameters and functionBody. functionBody parses the body through the statement rules
 * and then checks the parameters against the strictness the body ended with. Each method that
 * changes the session's shared grammar state (async, generator, strict, loop and switch counts,
 * labels, function depth) saves the old values and puts them back in a finally block, so the
 * enclosing context is unchanged on return or failure. arrowAhead parses ahead and then rewinds,
 * so its answer costs no input.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class FunctionParser implements GrammarRules.Functions {
    private final AbstractParseSession context;
    private final GrammarRules.Statements statements;
    private final GrammarRules.Bindings bindings;
    private final GrammarRules.Types types;
    private final GrammarRules.Expressions expressions;

    FunctionParser(AbstractParseSession context, GrammarRules.Statements statements,
                   GrammarRules.Bindings bindings, GrammarRules.Types types, GrammarRules.Expressions expressions) {
        this.context = context;
        this.statements = statements;
        this.bindings = bindings;
        this.types = types;
        this.expressions = expressions;
    }

    public ParsedNode function(boolean expression) {
        int start = context.start();
        boolean isAsync = context.eat("async");
        // A line break between async and the next token is refused, so async followed by a newline
        // and then function never becomes an async function here.
        if (isAsync && context.newline()) {
            throw context.failure(context.peek(), "Line terminator after async");
        }
        context.expect("function");
        boolean isGenerator = context.eat("*");
        List<SyntaxNode> children = new ArrayList<>();
        // A name is read unless the next token opens type parameters or the parameter list; for
        // example function (x) {} has no name, which only an expression may omit.
        if (!context.at("(") && !context.at("<")) {
            children.add(bindings.bindingIdentifier());
        } else if (!expression) {
            throw context.failure(context.peek(), "Function declaration requires a name");
        }
        // async and generator are swapped in before type parameters, parameters and body are
        // parsed, so rules consulted there see this function's kind rather than the enclosing one;
        // the finally restores them even when a failure is thrown.
        boolean oldAsync = context.grammar.async;
        boolean oldGenerator = context.grammar.generator;
        context.grammar.async = isAsync;
        context.grammar.generator = isGenerator;
        try {
            if (context.at("<")) {
                children.add(types.typeParameters());
            }
            ParsedNode parameters = parameters(false);
            children.add(parameters);
            if (context.at(":")) {
                children.add(types.annotation());
            }
            // A signature without a body is an overload declaration
            if (!context.at("{")) {
                context.requireTypeScript();
                if (expression) {
                    throw context.failure(context.peek(), "Function expression requires a body");
                }
                context.semicolon();
                return context.node("overloadDeclaration", start, children);
            }
            // unique is true for async and generator functions, so their parameter lists never
            // accept duplicate names, even in sloppy code.
            ParsedNode body = functionBody(parameters, isAsync || isGenerator, false);
            children.add(body);
            // The name check runs after the body because parsing the body can switch strict mode
            // on; for example sloppy function eval() { "use strict" } fails here. It applies only
            // when the first child has kind identifier.
            if (body.attribute("strict").equals("true")
                    && !children.isEmpty()
                    && children.get(0).kind().equals("identifier")) {
                String functionName =
                        IdentifierRules.spelling(context.text(children.get(0)));
                if (Set.of("eval", "arguments").contains(functionName)
                        || IdentifierRules.STRICT_RESERVED.contains(functionName)) {
                    throw context.failure(context.last(), "Invalid strict function name");
                }
            }
            // async and generator are stored as the strings "true" or "false", like every other
            // attribute.
            return context.node(
                            expression ? "functionExpression" : "functionDeclaration", start, children)
                    .with("async", Boolean.toString(isAsync))
                    .with("generator", Boolean.toString(isGenerator));
        } finally {
            context.grammar.async = oldAsync;
            context.grammar.generator = oldGenerator;
        }
    }

    /**
     * constructor only decides whether parameter-property modifiers are accepted. Each pass parses
     * one parameter in this order: decorators, optional ..., modifiers, binding or this, optional
     * ?, annotation, default, comma. The loop stops at the first parameter with no comma after it,
     * so (a, b,) accepts the trailing comma, while (a b) fails at expect(")").
     */
    public ParsedNode parameters(boolean constructor) {
        int start = context.start();
        context.expect("(");
        List<SyntaxNode> children = new ArrayList<>();
        while (!context.at(")")) {
            int begin = context.start();
            List<SyntaxNode> parts = new ArrayList<>();
            boolean property = false;
            parts.addAll(DecoratorParser.parse(context, expressions, types));
            boolean rest = context.eat("...");
            // Any of these modifiers makes the parameter a parameter property; they may stack, as
            // in public readonly x, and each becomes a typeModifier part.
            while (Set.of("public", "private", "protected", "readonly", "override")
                    .contains(context.peek().text())) {
                context.requireTypeScript();
                property = true;
                parts.add(context.leaf("typeModifier"));
            }
            ParsedNode binding;
            // A this parameter is TypeScript only and is taken as a plain identifier leaf rather
            // than through the binding rules.
            if (context.at("this")) {
                context.requireTypeScript();
                binding = context.leaf("identifier");
            } else {
                binding = bindings.binding();
            }
            parts.add(binding);
            if (context.at("?")) {
                context.requireTypeScript();
                parts.add(context.leaf("typeModifier"));
            }
            if (context.at(":")) {
                parts.add(types.annotation());
            }
            if (context.eat("=")) {
                if (rest) {
                    throw context.failure(context.last(), "Rest parameter cannot have a default");
                }
                parts.add(expressions.initializer("parameterInitializer"));
            }
            boolean comma = context.eat(",");
            // The comma has already been eaten at this point, so (...xs, y) and (...xs,) both fail
            // here.
            if (rest && comma) {
                throw context.failure(
                        context.last(), "Rest parameter must be last without a trailing comma");
            }
            // children holds only the earlier parameters at this point, so (a, this) is reported
            // while (this, a) is not.
            boolean thisParameter = context.text(binding).equals("this");
            if (thisParameter && !children.isEmpty()) {
                context.unsupported(
                        context.last(), "The this parameter must be the first parameter.");
            }
            // The this-parameter kind wins over parameterProperty. simple records only whether the
            // binding is a plain identifier; functionBody adds the rest and child-kind tests.
            ParsedNode parameter = context.node(
                            thisParameter ? "thisParameter" : property ? "parameterProperty" : "parameter",
                            begin,
                            parts)
                    .with("name", context.text(binding))
                    .with("simple", Boolean.toString(binding.kind().equals("identifier")))
                    .with("rest", Boolean.toString(rest));
            if (property && !constructor) {
                context.unsupported(
                        context.last(), "Parameter properties are only valid in constructors.");
            }
            children.add(parameter);
            if (!comma) {
                break;
            }
        }
        context.expect(")");
        return context.node("parameters", start, children);
    }

    /**
     * The walk predicate returns false to skip a whole subtree. Names come from bindingName
     * attributes in walk order, and repeats are kept so callers can detect duplicates.
     */
    public List<String> parameterNames(ParsedNode parameters) {
        List<String> names = new ArrayList<>();
        // Collects bound names, skipping types, defaults and decorators
        parameters.walk(
                node -> {
                    if (Set.of(
                                    "typeAnnotation",
                                    "typeParameters",
                                    "bindingInitializer",
                                    "parameterInitializer",
                                    "decorator")
                            .contains(node.kind())) {
                        return false;
                    }
                    // Only ParsedNode instances carry attributes; an empty bindingName means the
                    // node binds nothing.
                    if (node instanceof ParsedNode parsed && !parsed.attribute("bindingName").isEmpty()) {
                        names.add(parsed.attribute("bindingName"));
                    }
                    return true;
                });
        return names;
    }

    /**
     * unique and arrow both forbid duplicate parameter names whatever the strictness. Loop, switch
     * and label state is cleared so break, continue and labels inside the body cannot reach
     * statements outside the function, and functionDepth is raised for the body's duration.
     */
    public ParsedNode functionBody(ParsedNode parameters, boolean unique, boolean arrow) {
        int oldLoops = context.grammar.loops;
        int oldSwitches = context.grammar.switches;
        boolean oldStrict = context.grammar.strict;
        var oldLabels = new HashSet<>(context.grammar.labels);
        var oldIterationLabels = new HashSet<>(context.grammar.iterationLabels);
        context.grammar.labels.clear();
        context.grammar.iterationLabels.clear();
        context.grammar.loops = 0;
        context.grammar.switches = 0;
        context.grammar.functionDepth++;
        try {
            ParsedNode body = statements.block(true);
            Set<String> names = new HashSet<>();
            // simple holds when every parameter is a non-rest plain identifier whose children are
            // only identifier, annotation or modifier nodes; (a: T, b?) is simple, (a = 1) and
            // (...a) are not, and an empty list is simple. The cast assumes every child of
            // parameters is a ParsedNode.
            boolean simple =
                    parameters.children().stream()
                            .allMatch(
                                    p -> {
                                        var parameter = (ParsedNode) p;
                                        return parameter.attribute("simple").equals("true")
                                                && parameter.attribute("rest").equals("false")
                                                && parameter.children().stream()
                                                        .allMatch(
                                                                n ->
                                                                        Set.of("identifier", "typeAnnotation", "typeModifier")
                                                                                .contains(n.kind()));
                                    });
            // Fires only when the body switched strict mode on while the surroundings were sloppy;
            // for example function f(a = 1) { "use strict" } fails.
            if (!oldStrict && context.grammar.strict && !simple) {
                throw context.failure(
                        context.last(), "use strict directive with non-simple parameters");
            }
            // Duplicates are tolerated only for sloppy, simple, plain function parameter lists
            for (String binding : parameterNames(parameters)) {
                // Through short-circuiting, in the tolerated sloppy case names.add is never called
                // and strict is false, so the reserved-name check only bites on names that went
                // into the set. Sloppy function f(a, a) {} passes; in strict code, or with a
                // default anywhere in the list, the second a throws Duplicate parameter.
                if ((!context.grammar.strict && !unique && !arrow && simple) || names.add(binding)) {
                    if (context.grammar.strict
                            && (Set.of("eval", "arguments").contains(binding)
                                    || IdentifierRules.STRICT_RESERVED.contains(binding))) {
                        throw context.failure(context.last(), "Invalid strict mode parameter");
                    }
                    continue;
                }
                throw context.failure(context.last(), "Duplicate parameter");
            }
            // The strict attribute records the state at the end of the body, before the finally
            // resets it; function() reads it for its name check.
            return body.with("strict", Boolean.toString(context.grammar.strict));
        } finally {
            context.grammar.functionDepth--;
            context.grammar.loops = oldLoops;
            context.grammar.switches = oldSwitches;
            context.grammar.strict = oldStrict;
            context.grammar.labels.clear();
            context.grammar.labels.addAll(oldLabels);
            context.grammar.iterationLabels.clear();
            context.grammar.iterationLabels.addAll(oldIterationLabels);
        }
    }

    /**
     * size counts every parameter node, including a this parameter. get x() and set x(v) pass; get
     * x(a), set x(a, b) and set x(...v) fail. The cast assumes the first child is a ParsedNode.
     */
    public void checkAccessor(String accessor, ParsedNode parameters) {
        int size = parameters.children().size();
        if ((accessor.equals("get") && size != 0)
                || (accessor.equals("set")
                        && (size != 1
                                || ((ParsedNode) parameters.children().get(0))
                                        .attribute("rest")
                                        .equals("true")))) {
            throw context.failure(
                    context.last(),
                    "Getter requires zero parameters; setter requires one non-rest parameter");
        }
    }

    /**
     * Parses an optional async, type parameters, a parameter list or a single identifier, and an
     * annotation, then answers whether => follows on the same line; the finally rewinds to the
     * mark whatever happens.
     */
    public boolean arrowAhead() {
        var mark = context.mark();
        try {
            // async followed directly by => is itself the parameter name, as in async => 1, so it
            // is not consumed as a modifier.
            boolean asynchronous = context.at("async") && !context.nextText().equals("=>");
            if (asynchronous) {
                context.take();
                if (context.newline()) {
                    return false;
                }
            }
            if (context.at("<")) {
                ParsedNode generic = types.typeParameters();
                String syntax = context.text(generic);
                // In JSX a lone <T> is read as a tag, not as type parameters
                if (context.jsx()
                        && !syntax.contains(",")
                        && !syntax.contains("extends")
                        && !syntax.contains("=")) {
                    return false;
                }
            }
            if (context.at("(")) parameters(false);
            else bindings.bindingIdentifier();
            if (context.at(":")) types.annotation();
            return !context.newline() && context.at("=>");
        } catch (ParseFailure failure) {
            // Failures flagged as limit are passed on instead of being read as "not an arrow"; any
            // other parse failure just means the lookahead did not match.
            if (failure.limit) {
                throw failure;
            }
            return false;
        } finally {
            context.restore(mark);
        }
    }

    public ParsedNode arrow() {
        int start = context.start();
        List<SyntaxNode> children = new ArrayList<>();
        boolean isAsync = context.at("async") && !context.nextText().equals("=>");
        if (isAsync) context.take();
        boolean oldAsync = context.grammar.async;
        boolean oldGenerator = context.grammar.generator;
        context.grammar.async = isAsync;
        // Arrow functions are never generators, so generator is forced false; async is detected
        // the same way as in arrowAhead.
        context.grammar.generator = false;
        try {
            if (context.at("<")) {
                children.add(types.typeParameters());
            }
            ParsedNode parameters;
            if (context.at("(")) {
                parameters = parameters(false);
            } else {
                // A bare identifier is wrapped in a synthetic parameter and parameters node with
                // the attributes parameters() gives a plain identifier, so x => ... is checked
                // like (x) => ....
                int begin = context.start();
                ParsedNode id = bindings.bindingIdentifier();
                ParsedNode p =
                        context.node("parameter", begin, id)
                                .with("name", context.text(id))
                                .with("simple", "true")
                                .with("rest", "false");
                parameters = context.node("parameters", begin, p);
            }
            children.add(parameters);
            if (context.at(":")) {
                children.add(types.annotation());
            }
            context.expect("=>");
            Set<String> names = new HashSet<>();
            // Duplicates are rejected for every arrow before the body is read, whatever the
            // strictness, so (a, a) => 0 fails even in sloppy code.
            for (String binding : parameterNames(parameters)) {
                if (!names.add(binding)) {
                    throw context.failure(context.last(), "Duplicate arrow parameter");
                }
            }
            // A block body reuses functionBody with unique and arrow set. An expression body skips
            // functionBody, so functionDepth is raised by hand here and lowered in the finally.
            if (context.at("{")) {
                children.add(functionBody(parameters, true, true));
            } else {
                context.grammar.functionDepth++;
                try {
                    children.add(expressions.expression(2));
                } finally {
                    context.grammar.functionDepth--;
                }
            }
            return context.node("arrowFunction", start, children)
                    .with("async", Boolean.toString(isAsync));
        } finally {
            context.grammar.async = oldAsync;
            context.grammar.generator = oldGenerator;
        }
    }
}
