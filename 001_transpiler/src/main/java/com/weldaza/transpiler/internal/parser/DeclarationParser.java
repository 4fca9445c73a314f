/*
 * Parses TypeScript and ES module declarations (interfaces, type aliases, enums, namespaces,
 * `declare` blocks and import/export statements) into ParsedNode trees through a shared parse
 * session. Bodies are handed back to the statement parser, so nested declarations re-enter these
 * methods. Two session flags coordinate the work: ambient() sets ambientContext for a `declare`
 * construct, and namespacePath() sets namespaceBodyDepth so moduleDeclaration() can tell a
 * namespace member export from a top-level module statement. Both are saved and restored in
 * finally blocks, so a failure leaves the outer values in place.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class DeclarationParser implements GrammarRules.Declarations {
    private final AbstractParseSession context;
    private final GrammarRules.Statements statements;
    private final GrammarRules.Bindings bindings;
    private final GrammarRules.Functions functions;
    private final GrammarRules.Classes classes;
    private final GrammarRules.Types types;
    private final GrammarRules.Expressions expressions;

    DeclarationParser(AbstractParseSession context, GrammarRules.Statements statements, GrammarRules.Bindings bindings, GrammarRules.Functions functions,
                      GrammarRules.Classes classes, GrammarRules.Types types, GrammarRules.Expressions expressions) {
        this.context = context;
        this.statements = statements;
        this.bindings = bindings;
        this.functions = functions;
        this.classes = classes;
        this.types = types;
        this.expressions = expressions;
    }

    /**
     * Parses `interface Name<T> extends A, B { … }`; type parameters and the heritage list are
     * optional, each extended type becomes a child before the object-type body, and a trailing
     * semicolon is tolerated.
     */
    @Override
    public ParsedNode interfaceDeclaration() {
        int start = context.start();
        context.expect("interface");
        List<SyntaxNode> children = new ArrayList<>(List.of(bindings.bindingIdentifier()));
        if (context.at("<")) children.add(types.typeParameters());
        if (context.eat("extends")) do {
            children.add(types.type(1));
        } while (context.eat(","));
        children.add(types.objectType());
        context.eat(";");
        return context.node("interfaceDeclaration", start, children);
    }

    @Override
    public ParsedNode typeAlias() {
        int start = context.start();
        context.expect("type");
        List<SyntaxNode> children = new ArrayList<>(List.of(bindings.bindingIdentifier()));
        if (context.at("<")) children.add(types.typeParameters());
        context.expect("=");
        children.add(types.type(0));
        context.semicolon();
        return context.node("typeAliasDeclaration", start, children);
    }

    /**
     * The leading keyword is consumed without checking its spelling, so the caller must already
     * have matched it.
     */
    @Override
    public ParsedNode namespaceDeclaration() {
        int start = context.start();
        context.take();
        return namespacePath(start);
    }

    /**
     * For `namespace A.B { }` the call for A sees the dot and recurses for B, yielding a
     * namespaceDeclaration named A whose only child is a namespaceExport wrapping a
     * namespaceDeclaration named B that holds the statements. enter/leave bracket each level, so
     * every dotted segment adds one to the session depth.
     */
    private ParsedNode namespacePath(int start) {
        context.enter();
        try {
        String name = context.text(bindings.bindingIdentifier());
        List<SyntaxNode> children = new ArrayList<>();
        if (context.eat(".")) {
            int nested = context.start();
            children.add(context.node("namespaceExport", nested, namespacePath(nested)));
        } else {
            context.expect("{");
            // moduleDeclaration treats an import or export as a namespace member when the session
            // depth equals this value; it is set one level beyond this namespace and the enclosing
            // value is restored even on failure.
            int previous = context.grammar.namespaceBodyDepth;
            context.grammar.namespaceBodyDepth = context.depth() + 1;
            try {
                children.addAll(statements.statements(true, false));
            } finally {
                context.grammar.namespaceBodyDepth = previous;
            }
            context.expect("}");
        }
        return context.node("namespaceDeclaration", start, children).with("name", name);
        } finally {
            context.leave();
        }
    }

    /**
     * The name, a string or dotted identifier, is consumed but not kept in the node; the body is
     * read member by member with ambientStatement until the closing brace.
     */
    @Override
    public ParsedNode ambientNamespace() {
        int start = context.start();
        context.take();
        if (context.peek().kind() == TokenKind.STRING) context.take();
        else {
            bindings.bindingIdentifier();
            while (context.eat(".")) bindings.bindingIdentifier();
        }
        context.expect("{");
        List<SyntaxNode> children = new ArrayList<>();
        while (!context.at("}")) {
            children.add(ambientStatement());
        }
        context.expect("}");
        return context.node("ambientDeclaration", start, children);
    }

    private ParsedNode ambientStatement() {
        int start = context.start();
        // Handles `export = value` inside ambient bodies. Any other export is left for statement(),
        // so the declaration keeps its export and `export default` or `export {…}` parse.
        if (context.at("export") && context.nextText().equals("=")) {
            context.take();
            context.take();
            ParsedNode value = expressions.expression(2);
            context.semicolon();
            return context.node("exportAssignment", start, value);
        }
        return statements.statement();
    }

    /**
     * Handles `declare global { … }`, `declare namespace|module Name { … }`, `declare
     * var|let|const …` and any other declared statement, wrapping each in one ambientDeclaration.
     */
    @Override
    public ParsedNode ambient() {
        int start = context.start();
        context.expect("declare");
        List<SyntaxNode> children = new ArrayList<>();
        boolean oldAmbient = context.grammar.ambientContext;
        context.grammar.ambientContext = true;
        try {
        if (context.eat("global")) {
            context.expect("{");
            children.addAll(statements.statements(true, false));
            context.expect("}");
        } else if (context.eat("namespace") || context.eat("module")) {
            if (context.peek().kind() == TokenKind.STRING) context.take();
            else {
                bindings.bindingIdentifier();
                while (context.eat(".")) bindings.bindingIdentifier();
            }
            context.expect("{");
            while (!context.at("}")) {
                children.add(ambientStatement());
            }
            context.expect("}");
        } else if (Set.of("var", "let", "const").contains(context.peek().text()) && !context.nextText().equals("enum")) {
            int begin = context.start();
            context.take();
            // Each declarator adds its binding, optional annotation and optional initializer as
            // flat siblings; `declare let a: T, b` collects a, the annotation and b, which are
            // then regrouped under one variableStatement starting at the keyword.
            do {
                children.add(bindings.binding());
                if (context.at(":")) children.add(types.annotation());
                if (context.eat("=")) children.add(expressions.expression(2));
            } while (context.eat(","));
            context.semicolon();
            children = new ArrayList<>(List.of(context.node("variableStatement", begin, children)));
        } else children.add(statements.statement());
        return context.node("ambientDeclaration", start, children);
        } finally {
            context.grammar.ambientContext = oldAmbient;
        }
    }

    /**
     * Parses `const? enum Name { A, B = expr }`; const is consumed but not recorded. A missing
     * comma ends the list, and a comma followed by `}` ends it too, so a trailing comma and an
     * empty body both parse.
     */
    @Override
    public ParsedNode enumDeclaration() {
        int start = context.start();
        context.eat("const");
        context.expect("enum");
        String enumName = context.text(bindings.bindingIdentifier());
        context.expect("{");
        List<SyntaxNode> members = new ArrayList<>();
        while (!context.at("}")) {
            int begin = context.start();
            ParsedNode key = bindings.propertyName();
            List<SyntaxNode> parts = new ArrayList<>(List.of(key));
            if (context.eat("=")) parts.add(expressions.expression(2));
            members.add(context.node("enumMember", begin, parts));
            if (!context.eat(",")) break;
        }
        context.expect("}");
        return context.node("enumDeclaration", start, members).with("name", enumName);
    }

    /**
     * Parses what follows an `import` or `export` keyword, with exporting telling which. Forms are
     * tried in a fixed order, each returning early: namespace members, `export =`, `export as
     * namespace`, `export default`, import-equals, exported declarations, side-effect imports, and
     * finally the clause forms with braces or a star.
     */
    @Override
    public ParsedNode moduleDeclaration(boolean exporting) {
        int start = context.start();
        context.take();
        // Directly inside a namespace body only an exported declaration is allowed; its kind is
        // checked and it is wrapped as a namespaceExport.
        if (context.grammar.namespaceBodyDepth == context.depth()) {
            if (!exporting || context.at("default") || context.at("{") || context.at("*")) throw context.failure(context.last(), "Namespaces only allow exported declarations, not ES module imports/exports");
            ParsedNode declaration = statements.statement();
            String kind = declaration.kind();
            if (!(kind.endsWith("Declaration") || kind.equals("variableStatement") || kind.equals("decoratedDeclaration"))) throw context.failure(context.last(), "Expected an exported namespace declaration");
            return context.node("namespaceExport", start, declaration);
        }
        // Outside ambient code any import or export marks the program as a module and must sit at
        // depth 1.
        if (!context.grammar.ambientContext) context.grammar.module = true;
        if (context.depth() != 1 && !context.grammar.ambientContext) throw context.failure(context.last(), "Module declarations must be at top level");
        List<SyntaxNode> children = new ArrayList<>();
        boolean typeOnly = false, hasDefault = false;
        String namespaceExport = "";
        if (exporting && context.eat("=")) { context.requireTypeScript(); children.add(expressions.expression(2)); context.semicolon(); return context.node("exportAssignment", start, children); }
        if (exporting && context.eat("as")) { context.requireTypeScript(); context.expect("namespace"); children.add(bindings.bindingIdentifier()); context.semicolon(); return context.node("ambientDeclaration", start, children); }
        if (exporting && context.eat("default")) {
            if (context.at("class") || context.at("abstract") || context.at("@")) children.add(classes.classDeclaration(true));
            // In an ambient body a default function is a bodiless signature, which only the
            // declaration form accepts.
            else if (context.at("function") || (context.at("async") && context.nextText().equals("function"))) children.add(functions.function(!context.grammar.ambientContext));
            else { children.add(expressions.expression(2)); context.semicolon(); }
            return context.node("exportDeclaration", start, children);
        }
        // `type` is a modifier when followed by `{` or `*`, or, for imports, by anything but `,`,
        // `from` or `=`. So `import type Foo from "m"` is type-only, while in `import type from
        // "m"` the word is the binding itself, and `export type X = …` falls through to
        // statement().
        if (context.at("type") && (context.nextText().equals("{") || context.nextText().equals("*") || (!exporting && !Set.of(",", "from", "=").contains(context.nextText())))) { context.requireTypeScript(); context.take(); typeOnly = true; }
        // Handles `import X = require("m")` and `import X = A.B.C`; a qualified name is built
        // left-nested, so A.B.C becomes member(member(A, B), C).
        if (!exporting && context.identifier(context.peek()) && context.nextText().equals("=")) {
            context.requireTypeScript();
            children.add(bindings.bindingIdentifier()); context.expect("=");
            if (context.eat("require")) { context.expect("("); if (context.peek().kind() != TokenKind.STRING) throw context.failure(context.peek(), "Expected module string"); children.add(context.leaf("stringLiteral")); context.expect(")"); }
            else { ParsedNode reference = bindings.bindingIdentifier().with("bindingName", ""); while (context.eat(".")) reference = context.node("memberExpression", reference.range().start(), reference, bindings.identifierName()); children.add(reference); }
            context.semicolon();
            return context.node("importEqualsDeclaration", start, children).with("typeOnly", Boolean.toString(typeOnly));
        }
        // Other exports without braces or a star, such as `export const` or `export function`, are
        // parsed as ordinary statements.
        if (exporting && !context.at("{") && !context.at("*")) { children.add(statements.statement()); return context.node("exportDeclaration", start, children); }
        if (!exporting && context.peek().kind() == TokenKind.STRING) { context.take(); context.semicolon(); return context.node("importDeclaration", start); }
        // A default import must be followed by `from` or by a comma before braces or a star, as in
        // `import d, {a} from "m"`.
        if (!context.at("{") && !context.at("*")) { children.add(bindings.bindingIdentifier()); hasDefault = true; if (!context.at("from")) context.expect(","); }
        if (context.at("{")) {
            int begin = context.start(); context.take();
            List<SyntaxNode> specifiers = new ArrayList<>();
            while (!context.at("}")) {
                int specStart = context.start();
                // Inside braces `type` is a modifier unless followed by `as`, `,` or `}`, where it
                // names the binding itself.
                boolean type = context.at("type") && !Set.of("as", ",", "}").contains(context.nextText());
                if (type) { context.requireTypeScript(); context.take(); }
                ParsedNode original = bindings.propertyName(); String localName = context.text(original);
                // For imports the alias becomes localName; for exports the alias is read but
                // localName keeps the name being exported.
                if (context.eat("as")) {
                    if (exporting) bindings.propertyName();
                    else localName = context.text(bindings.bindingIdentifier());
                }
                specifiers.add(context.node(type ? "typeSpecifier" : "moduleSpecifier", specStart)
                        .with("localName", localName.startsWith("\"") || localName.startsWith("'") ? "" : IdentifierRules.spelling(localName)));
                if (!context.eat(",")) break;
            }
            context.expect("}");
            children.add(context.node("moduleItems", begin, specifiers));
        } else if (context.at("*")) {
            int begin = context.start(); context.take();
            if (context.eat("as")) {
                ParsedNode name = bindings.bindingIdentifier();
                // `export * as ns` records the name only as an attribute, while `import * as ns`
                // adds a namespaceImport child.
                if (exporting) namespaceExport = context.text(name);
                else children.add(context.node("namespaceImport", begin, name).with("localName", IdentifierRules.spelling(context.text(name))));
            }
        }
        String moduleSource = "";
        // Imports always need `from` and a string source; exports need one only when `from` is
        // present, so `export {a}` leaves moduleSource empty.
        if (!exporting || context.at("from")) {
            context.expect("from");
            if (context.peek().kind() != TokenKind.STRING) throw context.failure(context.peek(), "Expected module string");
            moduleSource = context.take().text();
        }
        context.semicolon();
        return context.node(exporting ? "exportDeclaration" : "importDeclaration", start, children).with("typeOnly", Boolean.toString(typeOnly))
                .with("defaultBinding", Boolean.toString(hasDefault)).with("namespaceExport", namespaceExport).with("moduleSource", moduleSource);
    }
}
