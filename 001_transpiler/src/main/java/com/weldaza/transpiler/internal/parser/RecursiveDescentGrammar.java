/*
 * Combines seven area parsers behind a single object that implements every grammar interface. Each
 * method forwards to the parser that owns its area. Each parser gets this facade as its
 * collaborators, so statement, expression, type and declaration rules call each other through it
 * and can recurse into one another without holding direct references. All seven share the one
 * parse session passed to the constructor.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.List;

/**
 * Each interface method has exactly one owner field, so adding a rule to an interface needs a
 * matching forwarding method here.
 */
final class RecursiveDescentGrammar
        implements GrammarRules.Statements,
                GrammarRules.Bindings,
                GrammarRules.Functions,
                GrammarRules.Classes,
                GrammarRules.Declarations,
                GrammarRules.Types,
                GrammarRules.Expressions {
    /**
     * The fields are set once in the constructor and never replaced, so every call for an area
     * reaches the same parser instance and its state.
     */
    private final GrammarRules.Statements statements;
    private final GrammarRules.Bindings bindings;
    private final GrammarRules.Functions functions;
    private final GrammarRules.Classes classes;
    private final GrammarRules.Declarations declarations;
    private final GrammarRules.Types types;
    private final GrammarRules.Expressions expressions;

    /**
     * The facade passes itself to the parsers while its fields are still being assigned. A parser
     * constructor that called back into the facade would find the later fields still null, so
     * parsers may only use their collaborators once parsing starts.
     */
    RecursiveDescentGrammar(AbstractParseSession context) {
        // The repeated this arguments fill each parser's collaborator parameters; their count and
        // order must match that parser's constructor, for example six here and two for
        // BindingParser.
        statements = new StatementParser(context, this, this, this, this, this, this);
        bindings = new BindingParser(context, this, this);
        functions = new FunctionParser(context, this, this, this, this);
        classes = new ClassParser(context, this, this, this, this, this);
        declarations = new DeclarationParser(context, this, this, this, this, this, this);
        types = new TypeParser(context, this, this);
        expressions = new ExpressionParser(context, this, this, this, this);
    }

    @Override
    public List<SyntaxNode> statements(boolean block, boolean directives) {
        return statements.statements(block, directives);
    }

    @Override
    public ParsedNode statement() {
        return statements.statement();
    }

    @Override
    public ParsedNode block(boolean functionBody) {
        return statements.block(functionBody);
    }

    @Override
    public ParsedNode variables(boolean statement) {
        return bindings.variables(statement);
    }

    @Override
    public ParsedNode binding() {
        return bindings.binding();
    }

    @Override
    public ParsedNode bindingIdentifier() {
        return bindings.bindingIdentifier();
    }

    @Override
    public ParsedNode identifierName() {
        return bindings.identifierName();
    }

    @Override
    public ParsedNode propertyName() {
        return bindings.propertyName();
    }

    /**
     * Whether a node counts as an identifier token is decided by the binding parser, next to the
     * identifier and binding rules.
     */
    @Override
    public boolean identifierToken(ParsedNode node) {
        return bindings.identifierToken(node);
    }

    @Override
    public ParsedNode function(boolean expression) {
        return functions.function(expression);
    }

    @Override
    public ParsedNode parameters(boolean constructor) {
        return functions.parameters(constructor);
    }

    @Override
    public List<String> parameterNames(ParsedNode parameters) {
        // Parameter names are taken from a node that parameters already produced, so callers pass
        // that node back instead of re-reading tokens.
        return functions.parameterNames(parameters);
    }

    @Override
    public ParsedNode functionBody(ParsedNode parameters, boolean unique, boolean arrow) {
        return functions.functionBody(parameters, unique, arrow);
    }

    @Override
    public void checkAccessor(String accessor, ParsedNode parameters) {
        functions.checkAccessor(accessor, parameters);
    }

    @Override
    public boolean arrowAhead() {
        return functions.arrowAhead();
    }

    @Override
    public ParsedNode arrow() {
        return functions.arrow();
    }

    @Override
    public ParsedNode classDeclaration(boolean expression) {
        return classes.classDeclaration(expression);
    }

    /**
     * Interface declarations and type aliases go to the declaration parser, not the type parser,
     * even though both are type-level constructs.
     */
    @Override
    public ParsedNode interfaceDeclaration() {
        return declarations.interfaceDeclaration();
    }

    @Override
    public ParsedNode typeAlias() {
        return declarations.typeAlias();
    }

    @Override
    public ParsedNode ambientNamespace() {
        return declarations.ambientNamespace();
    }

    @Override
    public ParsedNode namespaceDeclaration() {
        return declarations.namespaceDeclaration();
    }

    @Override
    public ParsedNode ambient() {
        return declarations.ambient();
    }

    @Override
    public ParsedNode enumDeclaration() {
        return declarations.enumDeclaration();
    }

    @Override
    public ParsedNode moduleDeclaration(boolean exporting) {
        return declarations.moduleDeclaration(exporting);
    }

    /**
     * Type annotations are handled by the type parser, so statement, binding and function rules
     * reach types only through these methods.
     */
    @Override
    public ParsedNode annotation() {
        return types.annotation();
    }

    @Override
    public ParsedNode typeParameters() {
        return types.typeParameters();
    }

    @Override
    public ParsedNode typeArguments() {
        return types.typeArguments();
    }

    @Override
    public ParsedNode type(int minimum) {
        return types.type(minimum);
    }

    @Override
    public ParsedNode indexSignature() {
        return types.indexSignature();
    }

    @Override
    public ParsedNode objectType() {
        return types.objectType();
    }

    @Override
    public ParsedNode expression(int minimum) {
        return expressions.expression(minimum);
    }

    @Override
    public void requireAssignable(ParsedNode value, boolean pattern) {
        expressions.requireAssignable(value, pattern);
    }

    @Override
    public ParsedNode initializer(String kind) {
        return expressions.initializer(kind);
    }

    /**
     * The one template rule serves both expression and type positions, chosen by the flag, and the
     * expression parser owns it.
     */
    @Override
    public ParsedNode template(boolean type) {
        return expressions.template(type);
    }
}
