/*
 * When the program contains any namespace declaration, this pass reprints the program with each
 * namespace lowered to a var plus an immediately invoked function that fills a fresh receiver
 * object. It renders the text with earlier passes' edits applied, reparses it, and hands the tree
 * to Printer. Printer's constructor first runs collect and indexLexical, which fill identity maps
 * of namespace records, shared export groups, parent links and lexically declared names. The
 * render overrides then read those maps. The printed output is parsed once more, and it replaces
 * the whole program only if that parse succeeds; otherwise the parse diagnostics are reported.
 */
package com.weldaza.transpiler;

import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.internal.parser.RecursiveDescentParser;
import com.weldaza.transpiler.internal.parser.SourceParser;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Lowers TypeScript namespaces into immediately invoked functions that populate a receiver object. */
public final class NamespaceLoweringPass implements TransformationPass {
  @Override public void transform(TransformationContext context) {
    // A one-element array lets the walk lambda set the flag, since a captured local must be
    // effectively final.
    boolean[] found = {false};
    context.program().walk(node -> { if (node.kind().equals("namespaceDeclaration")) found[0] = true; return true; });
    // With no namespace the pass returns before rendering, so earlier edits and source mapping
    // stay untouched.
    if (!found[0]) return;
    // Rendering applies earlier passes' edits, so the old tree no longer matches the text and must
    // be parsed again.
    String source = context.render();
    SourceParser.Result parsed = new RecursiveDescentParser().parse(context.sourceName(), source, context.inputLanguage());
    if (!parsed.successful()) { context.reportDiagnostics(parsed.diagnostics()); return; }
    JsProgram program = new JsProgram(context.sourceName(), source, JsNode.from(parsed.program()), parsed.program().tokens());
    Printer printer = new Printer(program);
    // When scope analysis reports dynamic scoping and any namespace emits code, rewriting
    // identifiers into receiver lookups could change what they resolve to, so the pass reports the
    // program as unsupported instead.
    if (printer.scopes.dynamic() && printer.namespaces.values().stream().anyMatch(namespace -> namespace.runtime)) {
      context.unsupported(context.program(), "Namespace lowering with direct eval or with cannot preserve lexical bindings");
      return;
    }
    String output = printer.print();
    // The generated text is parsed as input language again, so a printing error surfaces as
    // diagnostics rather than broken output.
    SourceParser.Result checked = new RecursiveDescentParser().parse(context.sourceName(), output, context.inputLanguage());
    if (!checked.successful()) context.reportDiagnostics(checked.diagnostics());
    else context.rewrite(output);
  }

  /**
   * One Group is shared by every declaration with the same name in the same container, so merged
   * declarations pool their exports and emit the export statement at most once.
   */
  private static final class Group { final Set<String> exports = new LinkedHashSet<>(); boolean exported; }
  /**
   * receiver is the fresh parameter name of the generated function. variables holds names from
   * exported variable statements, which are always accessed through the receiver. runtime marks a
   * body that emits code.
   */
  private static final class Namespace { final Group group; final String receiver; final Set<String> variables = new HashSet<>(); boolean runtime; Namespace(Group group, String receiver) { this.group = group; this.receiver = receiver; } }
  private static final class Printer extends JavaScriptPrinter {
    final ScopeAnalysis scopes; final Map<JsNode, Namespace> namespaces = new IdentityHashMap<>();
    final Map<ScopeAnalysis.Scope, Namespace> environments = new IdentityHashMap<>();
    /**
     * groups is keyed by Object because the container is either a parent Scope or, for an exported
     * nested namespace, the enclosing namespace's Group. parents maps each node to its parent.
     */
    final Map<Object, Map<String, Group>> groups = new IdentityHashMap<>(); final Map<JsNode, JsNode> parents = new IdentityHashMap<>();
    /**
     * lexical holds class, function and non-var variable names per scope. declared holds the names
     * for which namespace() has already handled the declaration in a scope.
     */
    final Map<ScopeAnalysis.Scope, Set<String>> lexical = new IdentityHashMap<>(); final Map<ScopeAnalysis.Scope, Set<String>> declared = new IdentityHashMap<>();
    /**
     * collect must run after ScopeAnalysis exists, and both indexes must be complete before any
     * render call reads them.
     */
    Printer(JsProgram program) { super(program); this.scopes = new ScopeAnalysis(program); collect(program.root()); indexLexical(program.root()); }
    /**
     * Collects binding names from a declarator pattern. It stops at a node that carries a
     * bindingName, and it skips initializers and computed keys, because those hold expressions
     * rather than binding targets.
     */
    private void bindings(JsNode node, Set<String> result) {
      if (!node.attribute("bindingName").isEmpty()) { result.add(node.attribute("bindingName")); return; }
      if (node.is("bindingInitializer") || node.is("parameterInitializer") || node.is("computedName")) return;
      for (JsNode child : node.children()) bindings(child, result);
    }
    /**
     * Returns an empty string when no name is found. A decorated declaration is named by its last
     * child.
     */
    private String declaredName(JsNode node) {
      if (node.is("decoratedDeclaration")) return declaredName(node.child(node.children().size() - 1));
      if (node.is("namespaceDeclaration") || node.is("enumDeclaration")) return ScopeAnalysis.decode(node.attribute("name"));
      for (JsNode child : node.children()) if (!child.attribute("bindingName").isEmpty()) return child.attribute("bindingName");
      return "";
    }
    private void collect(JsNode node) {
      if (node.is("namespaceDeclaration")) {
        ScopeAnalysis.Scope parent = scopes.scope(node).parent();
        // An exported nested namespace is grouped under its enclosing namespace's Group rather
        // than its scope. That way `export namespace B` merges across separate `namespace A`
        // blocks. parents.get(node) is already set because the parent's loop records the link
        // before recursing.
        Namespace enclosing = environments.get(parent); Object container = enclosing != null && parents.get(node).is("namespaceExport") ? enclosing.group : parent;
        Group group = groups.computeIfAbsent(container, k -> new LinkedHashMap<>()).computeIfAbsent(declaredName(node), k -> new Group());
        Namespace namespace = new Namespace(group, scopes.fresh("namespace")); namespaces.put(node, namespace); environments.put(scopes.scope(node), namespace);
        for (JsNode statement : node.children()) {
          boolean exported = statement.is("namespaceExport"); JsNode declaration = exported ? statement.child(0) : statement; Set<String> names = new HashSet<>();
          // Only exported variable names go into variables; non-exported ones stay plain locals
          // inside the function.
          if (declaration.is("variableStatement")) { for (JsNode variable : declaration.children()) bindings(variable.child(0), names); if (exported) namespace.variables.addAll(names); }
          else if (!declaredName(declaration).isEmpty()) names.add(declaredName(declaration));
          if (exported) group.exports.addAll(names);
          // Any member other than an empty statement or a nested namespace makes the namespace
          // emit code.
          if (!declaration.is("emptyStatement") && !declaration.is("namespaceDeclaration")) namespace.runtime = true;
        }
      }
      // The parent link is stored before recursing, so a child's collect can read its own parent.
      for (JsNode child : node.children()) { parents.put(child, node); collect(child); }
      // This runs after the children are collected, so a nested namespace's runtime flag is final
      // before it propagates to this namespace.
      if (node.is("namespaceDeclaration")) for (JsNode statement : node.children()) { JsNode declaration = statement.is("namespaceExport") ? statement.child(0) : statement; if (declaration.is("namespaceDeclaration") && namespaces.get(declaration).runtime) namespaces.get(node).runtime = true; }
    }
    private void indexLexical(JsNode node) {
      // Class and function names are recorded in the parent of the declaration's own scope, which
      // is where the name is bound.
      if (node.is("classDeclaration") || node.is("functionDeclaration")) lexical.computeIfAbsent(scopes.scope(node).parent(), k -> new HashSet<>()).add(declaredName(node));
      // A variable statement whose first significant token is not `var` is treated as lexical and
      // indexed in the statement's scope.
      if (node.is("variableStatement") && !program.significantTokens(node).get(0).text().equals("var"))
        for (JsNode variable : node.children()) bindings(variable.child(0), lexical.computeIfAbsent(scopes.scope(node), k -> new HashSet<>()));
      for (JsNode child : node.children()) indexLexical(child);
    }
    /**
     * Walks outward from the use's scope to the scope where the name resolves. A namespace scope
     * on that path redirects the name when it is an exported variable, or when it is an export
     * that this scope does not bind itself, as in a merged declaration. The result is
     * receiver[quoted name]; null leaves the identifier as written.
     */
    private String reference(JsNode node, String name) {
      ScopeAnalysis.Scope scope = scopes.scope(node); ScopeAnalysis.Scope resolved = scope.resolve(name);
      for (ScopeAnalysis.Scope current = scope; current != null; current = current.parent()) {
        Namespace ns = environments.get(current); if (ns != null && (ns.variables.contains(name) || ns.group.exports.contains(name) && !current.bindings().contains(name)))
          return ns.receiver + "[" + quote(name) + "]"; if (current == resolved) return null;
      } return null;
    }
    @Override protected String render(JsNode node) {
      if (node.is("exportDeclaration") && node.children().size() == 1 && node.child(0).is("namespaceDeclaration")) return namespace(node.child(0), true, null);
      if (node.is("namespaceDeclaration")) return namespace(node, false, null);
      // A decorated declaration under an export prints each of its children on its own line, so
      // the export wrapper can append its receiver assignment after them.
      if (node.is("decoratedDeclaration") && parents.get(node) != null && parents.get(node).is("namespaceExport")) {
        StringBuilder result = new StringBuilder(); for (JsNode child : node.children()) result.append(render(child)).append('\n'); return result.toString();
      }
      if (node.is("namespaceExport")) {
        Namespace ns = environments.get(scopes.scope(node)); JsNode declaration = node.child(0);
        if (declaration.is("namespaceDeclaration")) return namespace(declaration, false, ns.receiver);
        if (declaration.is("variableStatement")) { StringBuilder result = new StringBuilder();
          // A declarator with a single child has no initializer, so nothing is assigned and it is
          // skipped.
          for (JsNode variable : declaration.children()) { JsNode binding = variable.child(0); if (variable.children().size() == 1) continue;
            result.append('(').append(binding(binding, ns)).append(" = ").append(render(variable.child(1))).append(");\n"); } return result.toString(); }
        // Other exported declarations stay as written and are followed by an assignment copying
        // the local name onto the receiver.
        String name = declaredName(declaration); return render(declaration) + (name.isEmpty() ? "" : ";" + ns.receiver + "[" + quote(name) + "] = " + name + ";");
      }
      // Only references are rewritten; binding sites keep their names.
      if (node.is("identifier") && node.attribute("bindingName").isEmpty()) { String replacement = reference(node, ScopeAnalysis.decode(text(node))); if (replacement != null) return replacement; }
      // A shorthand member `{x}` or `{x = d}` whose name resolves to a namespace export is
      // expanded to `x:` followed by the receiver access, keeping any default.
      if (node.is("objectMember") && node.child(0).is("propertyName") && (node.children().size() == 1 || node.attribute("shorthandDefault").equals("true"))) {
        String replacement = reference(node.child(0), ScopeAnalysis.decode(text(node.child(0)))); if (replacement != null) return text(node.child(0))
            + ":" + replacement + (node.children().size() > 1 ? "=" + render(node.child(1)) : "");
      }
      return super.render(node);
    }
    /**
     * Rewrites a destructuring target so each bound name becomes a receiver property; a
     * property-name binding keeps its key before the colon.
     */
    private String binding(JsNode node, Namespace ns) { if (!node.attribute("bindingName").isEmpty()) { String access = ns.receiver + "[" + quote(node.attribute("bindingName")) + "]"; return node.is("propertyName") ? text(node) + ":" + access : access; }
      return node.is("bindingInitializer") || node.is("computedName") ? render(node) : children(node, child -> binding(child, ns)); }
    /**
     * A namespace that emits no code prints nothing, or just `export {};` when it is exported.
     */
    private String namespace(JsNode node, boolean exporting, String owner) { Namespace ns = namespaces.get(node); if (!ns.runtime) return exporting ? "export {};" : "";
      String name = node.attribute("name"), decoded = ScopeAnalysis.decode(name), property = owner == null ? name : owner + "[" + quote(decoded) + "]";
      // The var is emitted only for the first declaration of this name in the parent scope, and
      // only if no class, function or lexical variable there already binds it.
      ScopeAnalysis.Scope parent = scopes.scope(node).parent(); boolean existing = lexical.containsKey(parent) && lexical.get(parent).contains(decoded);
      StringBuilder result = new StringBuilder(); boolean first = declared.computeIfAbsent(parent, k -> new HashSet<>()).add(decoded);
      if (first && !existing) { result.append(exporting ? "export var " : "var ").append(name).append(";\n"); ns.group.exported = exporting; }
      else if (exporting && !ns.group.exported && !alreadyExported(parent, decoded)) { result.append("export {").append(name).append("};\n"); ns.group.exported = true; }
      result.append("(function (").append(ns.receiver).append(") {\n"); for (JsNode statement : node.children()) result.append(render(statement)).append('\n');
      // For a top-level N with receiver R this yields `(function (R) {…})(N || (N = {}));`. A
      // nested N under owner O yields `})(N = O["N"] || (O["N"] = {}));`, so the local N and the
      // owner's property refer to the same object.
      result.append("})("); if (owner != null) result.append(name).append(" = "); result.append(property).append(" || (").append(property).append(" = {}));"); return result.toString();
    }
    /**
     * Scans every recorded parent link. It looks for a non-namespace export whose declaration has
     * this name and sits in the scope or a direct child scope.
     */
    private boolean alreadyExported(ScopeAnalysis.Scope scope, String name) {
      for (Map.Entry<JsNode, JsNode> entry : parents.entrySet()) if (entry.getValue().is("exportDeclaration") && !entry.getKey().is("namespaceDeclaration")
          && declaredName(entry.getKey()).equals(name) && (scopes.scope(entry.getKey()) == scope || scopes.scope(entry.getKey()).parent() == scope)) return true;
      return false;
    }
  }
}
