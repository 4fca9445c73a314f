/*
 * Groups the interfaces through which the separate grammar-rule parsers call one another, so a
 * parser such as FunctionParser depends only on these contracts, not on concrete classes. The
 * private constructor keeps the holder itself from being instantiated.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.List;

final class GrammarRules {
    private GrammarRules() {}

    interface Statements {
        List<SyntaxNode> statements(boolean block, boolean directives);

        ParsedNode statement();

        /**
         * FunctionParser parses function bodies with block(true).
         */
        ParsedNode block(boolean functionBody);
    }

    interface Bindings {
        ParsedNode variables(boolean statement);

        ParsedNode binding();

        ParsedNode bindingIdentifier();

        ParsedNode identifierName();

        ParsedNode propertyName();

        boolean identifierToken(ParsedNode node);
    }

    /**
     * FunctionParser implements this. parameters(true) admits parameter properties, and
     * functionBody's unique and arrow flags forbid duplicate parameter names regardless of
     * strictness.
     */
    interface Functions {
        ParsedNode function(boolean expression);

        ParsedNode parameters(boolean constructor);

        List<String> parameterNames(ParsedNode parameters);

        ParsedNode functionBody(ParsedNode parameters, boolean unique, boolean arrow);

        void checkAccessor(String accessor, ParsedNode parameters);

        boolean arrowAhead();

        ParsedNode arrow();
    }

    interface Classes {
        ParsedNode classDeclaration(boolean expression);
    }

    interface Declarations {
        ParsedNode interfaceDeclaration();

        ParsedNode typeAlias();

        ParsedNode ambientNamespace();

        ParsedNode namespaceDeclaration();

        ParsedNode ambient();

        ParsedNode enumDeclaration();

        ParsedNode moduleDeclaration(boolean exporting);
    }

    interface Types {
        ParsedNode annotation();

        ParsedNode typeParameters();

        ParsedNode typeArguments();

        ParsedNode type(int precedence);

        ParsedNode indexSignature();

        ParsedNode objectType();
    }

    interface Expressions {
        ParsedNode expression(int precedence);

        void requireAssignable(ParsedNode node, boolean pattern);

        /**
         * kind names the node to build, as FunctionParser passes "parameterInitializer".
         */
        ParsedNode initializer(String kind);

        ParsedNode template(boolean type);
    }
}
