/*
 * Removes imports whose bindings are used only as types, and trims unused default, named or
 * namespace bindings from the imports that stay. Binding use comes from RuntimeBindingAnalysis,
 * which is built only when the program has an import that is not type-only and has bindings.
 * Otherwise usesImport reports false for every name. transform returns false when it removed the
 * whole declaration.
 */
package com.weldaza.transpiler.internal.typescript;

import com.weldaza.transpiler.internal.parser.ParsedNode;
import com.weldaza.transpiler.syntax.SyntaxNode;

public final class ImportElision {
    private final com.weldaza.transpiler.TransformationContext context;
    private final RuntimeBindingAnalysis bindings;

    public ImportElision(com.weldaza.transpiler.TransformationContext context) {
        this.context = context;
        boolean hasImports = context.program().children().stream().anyMatch(n -> (n.kind().equals("importDeclaration") || n.kind().equals("importEqualsDeclaration")) && !n.children().isEmpty() && !RuntimeBindingAnalysis.attribute(n, "typeOnly").equals("true"));
        bindings = hasImports ? new RuntimeBindingAnalysis(context) : null;
    }

    public boolean usesImport(String name) { return bindings != null && bindings.usesImport(name); }

    public boolean transform(ParsedNode declaration) {
        if (declaration.attribute("typeOnly").equals("true")) {
            context.remove(declaration);
            return false;
        }
        // A side-effect import with no bindings stays as it is.
        if (declaration.children().isEmpty()) return true;
        SyntaxNode defaultBinding = declaration.children().stream().filter(n -> n.kind().equals("identifier")).findFirst().orElse(null);
        SyntaxNode clause = declaration.children().stream().filter(n -> n.kind().equals("moduleItems") || n.kind().equals("namespaceImport")).findFirst().orElse(null);
        boolean keepDefault = defaultBinding != null && bindings.usesImport(RuntimeBindingAnalysis.attribute(defaultBinding, "bindingName"));
        java.util.List<? extends SyntaxNode> kept = clause != null && clause.kind().equals("moduleItems") ? clause.children().stream().filter(n -> n.kind().equals("moduleSpecifier") && bindings.usesImport(RuntimeBindingAnalysis.attribute(n, "localName"))).toList() : java.util.List.of();
        // An empty brace list without a default, such as import {} from "m", is kept as written.
        boolean emptyImport = defaultBinding == null && clause != null && clause.kind().equals("moduleItems") && clause.children().isEmpty();
        boolean keepClause = clause != null && (emptyImport || !kept.isEmpty() || clause.kind().equals("namespaceImport") && bindings.usesImport(RuntimeBindingAnalysis.attribute(clause, "localName")));
        if (!keepDefault && !keepClause) {
            context.remove(declaration);
            return false;
        }
        // Removes from the default name up to the clause start, so the separating comma goes too;
        // keepClause is true here, so the clause exists.
        if (defaultBinding != null && !keepDefault) context.remove(new com.weldaza.transpiler.syntax.SourceRange(defaultBinding.range().start(), clause.range().start()));
        // Runs only when keepDefault is true, so defaultBinding exists; removes from the end of
        // the default name through the clause.
        if (clause != null && !keepClause) context.remove(new com.weldaza.transpiler.syntax.SourceRange(defaultBinding.range().end(), clause.range().end()));
        else if (clause != null && clause.kind().equals("moduleItems") && kept.size() != clause.children().size()) context.replace(clause, "{ " + kept.stream().map(context::slice).collect(java.util.stream.Collectors.joining(", ")) + " }");
        return true;
    }
}
