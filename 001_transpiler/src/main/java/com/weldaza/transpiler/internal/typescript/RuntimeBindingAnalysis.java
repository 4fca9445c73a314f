/*
 * Finds which names a transformed program reads at run time without declaring them, so callers can
 * tell whether an import is used. The constructor walks the syntax tree once, building a chain of
 * Scope objects and recording every identifier reference with the scope it occurred in. Resolution
 * is deferred until the walk ends, so bindings declared later (hoisted functions, `var`s, merged
 * namespace exports) still shadow earlier references. Type-only syntax is skipped, so names used
 * only in types never count. Direct `eval` calls are tracked separately, because they may read any
 * unshadowed name.
 */
package com.weldaza.transpiler.internal.typescript;

import com.weldaza.transpiler.TransformationContext;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.internal.js.StringLiterals;
import com.weldaza.transpiler.internal.parser.ParsedNode;
import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RuntimeBindingAnalysis {
    /**
     * Node kinds that open a function scope with its own `var` boundary.
     */
    private static final Set<String> FUNCTIONS = Set.of("functionDeclaration", "functionExpression", "arrowFunction",
            "methodDeclaration", "constructorDeclaration");
    private final TransformationContext context;

    /**
     * Shared state of all declarations of one namespace name: exported names are bound in every
     * body, and nested exported namespaces merge through `children`.
     */
    private static final class NamespaceBindings {
        final Set<String> exports = new HashSet<>();
        final List<Scope> bodies = new ArrayList<>();
        final Map<String, NamespaceBindings> children = new HashMap<>();
    }

    private static final class Scope {
        final Scope parent;
        /**
         * True for function, function-body, static-block, namespace and root scopes; `var`
         * declarations are bound in the nearest such scope.
         */
        final boolean varBoundary;
        final Set<String> bindings = new HashSet<>();
        final Map<String, Scope> enums = new HashMap<>();
        final Map<String, NamespaceBindings> namespaces = new HashMap<>();
        /**
         * Outside namespaces this aliases `namespaces`; namespace bodies redirect it to the parent
         * group's `children`, so `export namespace` merges across all bodies.
         */
        Map<String, NamespaceBindings> exportedNamespaces = namespaces;

        Scope(Scope parent, boolean varBoundary) {
            this.parent = parent;
            this.varBoundary = varBoundary;
        }

        Scope resolve(String name) {
            for (Scope scope = this; scope != null; scope = scope.parent) {
                if (scope.bindings.contains(name)) return scope;
            }
            return null;
        }

        /**
         * Terminates because the root scope is created as a boundary.
         */
        Scope varOwner() {
            Scope scope = this;
            while (!scope.varBoundary) scope = scope.parent;
            return scope;
        }
    }

    private record Reference(Scope scope, String name) {}

    private final List<Reference> references = new ArrayList<>();
    private final List<Scope> evalScopes = new ArrayList<>();
    private final Set<String> importedReferences = new HashSet<>();

    /**
     * References are resolved only after the full walk, so a name bound anywhere up the chain
     * counts even when its declaration follows the reference.
     */
    public RuntimeBindingAnalysis(TransformationContext context) {
        this.context = context;
        visit(context.program(), new Scope(null, true), false);
        for (Reference reference : references) {
            if (reference.scope.resolve(reference.name) == null) importedReferences.add(reference.name);
        }
    }

    public boolean usesImport(String name) {
        // A direct eval call may reach any name that is not shadowed in its scope.
        return importedReferences.contains(name) || evalScopes.stream()
                .anyMatch(scope -> scope.resolve("eval") == null && scope.resolve(name) == null);
    }

    private void visit(SyntaxNode node, Scope scope, boolean varBinding) {
        String kind = node.kind();
        // Names the context reports for this node are recorded before any kind-specific handling,
        // so early returns below still keep them.
        for (String name : context.references(node)) reference(scope, name);
        if (kind.equals("jsxTag")) {
            String name = attribute(node, "name");
            // Intrinsic tags produce no reference; for a member tag such as `Foo.Bar` only the
            // root `Foo` is referenced.
            if (!name.isEmpty() && !JsxNames.intrinsic(name)) reference(scope, name.split("\\.")[0]);
            return;
        }
        if (kind.equals("jsxTypeArguments")) return;
        if (TypeOnlySyntax.erased(kind) || kind.equals("importDeclaration") || kind.equals("typeSpecifier")) return;
        if (kind.equals("importEqualsDeclaration")) {
            // Only the right-hand side (child 1) is visited, and only for value imports, so
            // `import x = N.y` references `N`.
            if (!attribute(node, "typeOnly").equals("true")) visit(node.children().get(1), scope, false);
            return;
        }
        if (kind.equals("exportDeclaration")) {
            if (attribute(node, "typeOnly").equals("true")) return;
            // Re-exports from another module read no local names.
            if (!attribute(node, "moduleSource").isEmpty()) return;
            for (SyntaxNode child : node.children()) {
                if (child.kind().equals("classExpression") || child.kind().equals("functionExpression")) {
                    bindName(child, scope);
                }
                if (child.kind().equals("moduleItems")) {
                    for (SyntaxNode item : child.children()) {
                        if (item.kind().equals("moduleSpecifier")) {
                            // `export { a as b }` reads the local name `a`.
                            reference(scope, attribute(item, "localName"));
                        }
                    }
                } else {
                    visit(child, scope, false);
                }
            }
            return;
        }
        if (kind.equals("namespaceExport") && node.children().get(0).kind().equals("namespaceDeclaration")) {
            visitNamespace(node.children().get(0), scope, true);
            return;
        }
        if (kind.equals("namespaceDeclaration")) {
            visitNamespace(node, scope, false);
            return;
        }
        if (kind.equals("enumDeclaration")) {
            // Same-named enums share one member scope via computeIfAbsent, so members of an
            // earlier declaration resolve in a later one.
            String name = ScopeAnalysis.decode(attribute(node, "name"));
            scope.bindings.add(name);
            Scope owner = scope;
            Scope members = scope.enums.computeIfAbsent(name, ignored -> new Scope(owner, false));
            // All member names are bound before any initializer is visited, so an initializer may
            // refer to a member declared after it.
            for (SyntaxNode member : node.children()) {
                String raw = context.slice(member.children().get(0));
                members.bindings.add(raw.startsWith("\"") || raw.startsWith("'")
                        ? StringLiterals.decode(raw)
                        : ScopeAnalysis.decode(raw));
            }
            for (SyntaxNode member : node.children()) {
                // Child 0 is the member name; only the remaining children, the initializers, are
                // visited.
                for (int i = 1; i < member.children().size(); i++) visit(member.children().get(i), members, false);
            }
            return;
        }
        if (kind.equals("classDeclaration") || kind.equals("functionDeclaration")) bindName(node, scope);
        Scope enclosing = scope;
        // Decorators of functions and their parameters are evaluated in the enclosing scope.
        if (FUNCTIONS.contains(kind)) {
            for (SyntaxNode c : node.children()) {
                if (c.kind().equals("decorator")) visit(c, enclosing, false);
                if (c.kind().equals("parameters")) {
                    for (SyntaxNode p : c.children()) for (SyntaxNode part : p.children()) if (part.kind().equals("decorator")) visit(part, enclosing, false);
                }
            }
        }
        // An object member with a function body is a method and gets a function scope like
        // FUNCTIONS.
        boolean objectMethod = kind.equals("objectMember")
                && node.children().stream().anyMatch(n -> n.kind().equals("functionBody"));
        if (FUNCTIONS.contains(kind) || objectMethod) {
            scope = new Scope(scope, true);
            // Arrow functions see the enclosing `arguments`, so only other functions bind it.
            if (!kind.equals("arrowFunction")) scope.bindings.add("arguments");
        } else if (kind.equals("functionBody") || kind.equals("staticBlock")) {
            scope = new Scope(scope, true);
        } else if (Set.of("block", "forStatement", "switchStatement", "classDeclaration", "classExpression").contains(kind)) {
            scope = new Scope(scope, false);
        }
        // Entering a new scope ends any `var` context inherited from the parent.
        if (scope != enclosing) varBinding = false;
        String binding = attribute(node, "bindingName");
        // A `var` name skips block scopes: `var x` inside a block inside a function is bound in
        // the function-body scope.
        if (!binding.isEmpty()) (varBinding ? scope.varOwner() : scope).bindings.add(binding);
        else if (kind.equals("identifier")) reference(scope, ScopeAnalysis.decode(context.slice(node)));
        // Shorthand `{ a }` or `{ a = 1 }` reads the variable `a` through its property name.
        if (kind.equals("objectMember") && !node.children().isEmpty()
                && node.children().get(0).kind().equals("propertyName")
                && (node.children().size() == 1 || attribute(node, "shorthandDefault").equals("true"))) {
            reference(scope, ScopeAnalysis.decode(context.slice(node.children().get(0))));
        }
        if (kind.equals("argumentsExpression") && isEval(node.children().get(0))) evalScopes.add(scope);
        Scope catchScope = null;
        for (int i = 0; i < node.children().size(); i++) {
            SyntaxNode child = node.children().get(i);
            // Decorators of these kinds were already visited in the enclosing scope above.
            if (child.kind().equals("decorator") && (FUNCTIONS.contains(kind) || kind.equals("parameter")
                    || kind.equals("parameterProperty"))) continue;
            Scope childScope = scope;
            // Computed method names are evaluated outside the method's own scope.
            if ((kind.equals("methodDeclaration") || objectMethod) && child.kind().equals("computedName")) childScope = enclosing;
            // The switch discriminant (child 0) cannot see declarations in the case clauses.
            if (kind.equals("switchStatement") && i == 0) childScope = enclosing;
            // The catch parameter and the catch block share one scope.
            if (kind.equals("tryStatement") && !TypeOnlySyntax.erased(child.kind())) {
                // A non-block child (the catch parameter) opens the shared scope; the next block
                // consumes and clears it. The try block and a finally block see catchScope null
                // and keep the current scope.
                if (!child.kind().equals("block")) {
                    if (catchScope == null) catchScope = new Scope(scope, false);
                    childScope = catchScope;
                } else if (catchScope != null) {
                    childScope = catchScope;
                    catchScope = null;
                }
            }
            boolean childVar = varBinding;
            // Checks the statement's source text, so only `var` statements (not `let`/`const`) set
            // the flag.
            if (kind.equals("variableStatement")) childVar = context.source().startsWith("var", node.range().start());
            // Initializers (children after the name), bodies, parameters and default values are
            // not themselves `var` bindings.
            if ((kind.equals("variableDeclaration") && i > 0) || kind.equals("functionBody")
                    || kind.equals("parameters") || FUNCTIONS.contains(kind) || objectMethod
                    || kind.equals("bindingInitializer")) childVar = false;
            visit(child, childScope, childVar);
        }
    }

    private void visitNamespace(SyntaxNode node, Scope scope, boolean exported) {
        String name = ScopeAnalysis.decode(attribute(node, "name"));
        scope.bindings.add(name);
        NamespaceBindings group = (exported ? scope.exportedNamespaces : scope.namespaces)
                .computeIfAbsent(name, ignored -> new NamespaceBindings());
        // Each declaration gets its own body scope, but all bodies share the group's export set.
        Scope members = new Scope(scope, true);
        members.exportedNamespaces = group.children;
        group.bodies.add(members);
        for (SyntaxNode child : node.children()) if (child.kind().equals("namespaceExport")) exportedNames(child.children().get(0), group.exports);
        // Exports found now are also added to earlier bodies of the same namespace, so merged
        // declarations see each other's exports.
        for (Scope body : group.bodies) body.bindings.addAll(group.exports);
        for (SyntaxNode child : node.children()) visit(child, members, false);
    }

    private void exportedNames(SyntaxNode node, Set<String> result) {
        if (TypeOnlySyntax.erased(node.kind())) return;
        if (node.kind().equals("decoratedDeclaration")) {
            // The declaration itself is the last child; decorators precede it.
            exportedNames(node.children().get(node.children().size() - 1), result);
        } else if (node.kind().equals("namespaceDeclaration") || node.kind().equals("enumDeclaration")) {
            result.add(ScopeAnalysis.decode(attribute(node, "name")));
        } else if (node.kind().equals("variableStatement")) {
            for (SyntaxNode variable : node.children()) bindingNames(variable.children().get(0), result);
        } else {
            for (SyntaxNode child : node.children()) if (!attribute(child, "bindingName").isEmpty()) {
                result.add(attribute(child, "bindingName"));
            }
        }
    }

    private void bindingNames(SyntaxNode node, Set<String> result) {
        // Stops at default values and computed keys, which contain references, not bound names.
        if (node.kind().equals("bindingInitializer") || node.kind().equals("computedName")) return;
        if (!attribute(node, "bindingName").isEmpty()) result.add(attribute(node, "bindingName"));
        else for (SyntaxNode child : node.children()) bindingNames(child, result);
    }

    private void bindName(SyntaxNode node, Scope scope) {
        // Only the first child carrying a binding name is bound; anonymous declarations bind
        // nothing.
        node.children().stream().filter(n -> !attribute(n, "bindingName").isEmpty()).findFirst()
                .ifPresent(name -> scope.bindings.add(attribute(name, "bindingName")));
    }

    private boolean isEval(SyntaxNode node) {
        while (Set.of("parenthesizedExpression", "assertionExpression", "nonNullExpression",
                "instantiationExpression").contains(node.kind())) {
            // Unwraps wrappers to their first runtime child, so `(eval)(s)` and `eval!(s)` count
            // as direct eval; throws if a wrapper has only erased children.
            node = node.children().stream().filter(n -> !TypeOnlySyntax.erased(n.kind())).findFirst().orElseThrow();
        }
        return node.kind().equals("identifier") && ScopeAnalysis.decode(context.slice(node)).equals("eval");
    }

    private void reference(Scope scope, String name) {
        if (!name.isEmpty()) references.add(new Reference(scope, name));
    }

    static String attribute(SyntaxNode node, String key) {
        // Nodes that are not ParsedNode have no attributes and report every key as empty.
        return node instanceof ParsedNode parsed ? parsed.attribute(key) : "";
    }
}
