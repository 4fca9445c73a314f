/*
 * Rewrites an ES module program into a CommonJS script by printing it through a JavaScriptPrinter
 * subclass. The constructor records parent links, decides whether the root has any import or
 * export declarations, and then fills the import, export and require tables before any printing
 * happens. render then swaps declarations and imported identifiers for their replacements. print
 * wraps the result in a function whose require, exports and module parameters take names from
 * ScopeAnalysis.fresh, preceded by a prelude of export getters, require calls and star re-exports.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.internal.js.StringLiterals;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CommonJsLowering implements LoweringPass {
  @Override public String lower(JsProgram program) {
    return new Printer(program).print();
  }

  private static final class Printer extends JavaScriptPrinter {
    final ScopeAnalysis scopes;
    /**
     * Maps each local import name to the expression that reads its value from the required module,
     * so every use reads the current value.
     */
    final Map<String, String> imports = new LinkedHashMap<>();
    /**
     * Exported name to getter expression; insertion order decides the order in which the getters
     * are defined.
     */
    final Map<String, String> exports = new LinkedHashMap<>();
    /**
     * Keyed by identity so that equal-looking nodes never share a replacement; an empty string
     * removes the node from the output.
     */
    final Map<JsNode, String> replacements = new IdentityHashMap<>();
    final Map<JsNode, JsNode> parents = new IdentityHashMap<>();
    final String require;
    final String exported;
    final String module;
    /**
     * Keyed by source offset, so require calls come out in source order even though all imports
     * are handled before any exports.
     */
    final Map<Integer, String> dependencies = new TreeMap<>();
    final List<String> stars = new ArrayList<>();
    boolean isModule;

    Printer(JsProgram program) {
      super(program);
      scopes = new ScopeAnalysis(program);
      require = scopes.fresh("require");
      exported = scopes.fresh("exports");
      module = scopes.fresh("module");
      index(program.root());
      // Only top-level declarations count; without one, print returns the plain printer output
      // unchanged.
      for (JsNode n : program.root().children()) if (n.is("importDeclaration") || n.is("exportDeclaration")) isModule = true;
      if (isModule && scopes.dynamic()) {
        program.fail(program.root(), "CommonJS conversion cannot preserve direct eval or with visibility");
      }
      // Imports are collected first so that a local "export {x}" of an imported x can find its
      // import expression.
      for (JsNode n : program.root().children()) if (n.is("importDeclaration")) importDeclaration(n);
      for (JsNode n : program.root().children()) if (n.is("exportDeclaration")) exportDeclaration(n);
    }
    void index(JsNode n) {
      for (JsNode c : n.children()) {
        parents.put(c, n);
        index(c);
      }
    }

    String dependency(JsNode node, String source) {
      String ref = scopes.fresh("moduleValue");
      // Each call makes a new variable and require call, so two declarations naming the same
      // module require it twice.
      dependencies.put(node.range().start(), "var " + ref + "=" + require + "(" + source + ");");
      return ref;
    }
    /**
     * A default import reads .default only from modules flagged __esModule; any other module value
     * is used whole. "{default as x}" and a re-exported default name the same binding.
     */
    String defaults(String ref) {
      return "(" + ref + "&&" + ref + ".__esModule?" + ref + ".default:" + ref + ")";
    }
    String moduleSource(JsNode n) {
      // The fallback returns the raw token text, quotes included, which dependency pastes verbatim
      // inside require(...).
      if (!n.attribute("moduleSource").isEmpty()) return n.attribute("moduleSource");
      for (Token t : program.significantTokens(n)) if (t.kind() == TokenKind.STRING) return t.text();
      program.fail(n, "Missing static module specifier");
      return "";
    }
    String spelling(Token t) {
      // String tokens allow arbitrary export names such as "a-b"; identifiers may contain escapes,
      // so each kind is decoded its own way.
      return t.kind() == TokenKind.STRING
          ? StringLiterals.decode(t.text())
          : ScopeAnalysis.decode(t.text());
    }

    void importDeclaration(JsNode n) {
      String ref = dependency(n, moduleSource(n));
      // The declaration prints as nothing; its only effect is the require line and the import
      // table entries.
      replacements.put(n, "");
      for (JsNode c : n.children()) {
        if (c.is("identifier")) {
          imports.put(ScopeAnalysis.decode(text(c)), defaults(ref));
        } else if (c.is("namespaceImport")) {
          imports.put(c.attribute("localName"), ref);
        } else if (c.is("moduleItems")) {
          for (JsNode item : c.children()) {
            List<Token> tokens = program.significantTokens(item);
            String name = spelling(tokens.get(0));
            // The first token is the imported name, so "{a as b}" maps b to ref["a"], and
            // "{default as b}" maps it through defaults.
            imports.put(item.attribute("localName"), name.equals("default") ? defaults(ref) : ref + "[" + quote(name) + "]");
          }
        }
      }
    }
    void exportBinding(JsNode origin, String name, String expression) {
      // The first expression stays and any later duplicate fails.
      if (exports.putIfAbsent(name, expression) != null) {
        program.fail(origin, "Duplicate export " + name);
      }
    }
    void bindingNames(JsNode n, List<String> names) {
      if (!n.attribute("bindingName").isEmpty()) {
        names.add(n.attribute("bindingName"));
      } else if (n.is("bindingInitializer") || n.is("computedName")) {
        return;
      } else {
        for (JsNode c : n.children()) bindingNames(c, names);
      }
    }
    void exportDeclaration(JsNode n) {
      List<Token> tokens = program.significantTokens(n);
      // The second significant token tells "export default ..." apart from other forms.
      boolean defaults = tokens.size() > 1 && tokens.get(1).text().equals("default");
      if (defaults) {
        JsNode value = n.child(0);
        String name;
        // A named function or class expression keeps its own name and is printed as a declaration.
        if ((value.is("functionExpression") || value.is("classExpression"))
            && !value.children().isEmpty()
            && !value.child(0).attribute("bindingName").isEmpty()) {
          name = text(value.child(0));
          replacements.put(n, render(value) + ";");
        } else {
          name = scopes.fresh("default");
          if (value.is("functionExpression")) {
            // Insert the generated name after "function" (and a generator "*", if present).
            List<Token> functionTokens = program.significantTokens(value);
            Token keyword = null;
            for (Token t : functionTokens) if (t.text().equals("function")) { keyword = t; break; }
            // Moves the insertion point past a generator star, so "function* (){}" becomes
            // "function* NAME(){}".
            int insertion = keyword.range().end();
            for (Token t : functionTokens) {
              if (t.range().start() < insertion) continue;
              if (t.text().equals("*")) insertion = t.range().end();
              break;
            }
            String raw = render(value);
            String prefix = program.source().substring(value.range().start(), insertion);
            // Drops the first prefix.length() characters of the rendered value, so this relies on
            // the rendered function starting with the same text as its source.
            replacements.put(n, prefix + " " + name + raw.substring(prefix.length()) + ";");
          } else replacements.put(n, "const " + name + "=" + render(value) + ";");
        }
        exportBinding(n, "default", name);
      } else if (!n.attribute("moduleSource").isEmpty()) {
        String ref = dependency(n, moduleSource(n));
        // "export * as ns from" exports the whole module value under ns.
        if (!n.attribute("namespaceExport").isEmpty()) exportBinding(n, n.attribute("namespaceExport"), ref);
        else if (n.children().isEmpty()) stars.add(ref);
        else for (JsNode c : n.children()) {
          if (!c.is("moduleItems")) continue;
          for (JsNode item : c.children()) {
            List<Token> spec = program.significantTokens(item);
            // For "{a as b}" the first token is the local name and the last is the exported name;
            // for "{a}" both are the same token.
            String local = spelling(spec.get(0));
            String name = spelling(spec.get(spec.size() - 1));
            exportBinding(n, name, local.equals("default") ? defaults(ref) : ref + "[" + quote(local) + "]");
          }
        }
        replacements.put(n, "");
      } else if (n.children().isEmpty()) {
        replacements.put(n, "");
      } else {
        JsNode child = n.child(0);
        if (child.is("moduleItems")) {
          for (JsNode item : child.children()) {
            List<Token> spec = program.significantTokens(item);
            String local = spelling(spec.get(0));
            String name = spelling(spec.get(spec.size() - 1));
            // Re-exporting an imported name points the getter at the import expression, so it
            // reads the source module's current value.
            exportBinding(n, name, imports.getOrDefault(local, local));
          }
          replacements.put(n, "");
        } else {
          List<String> names = new ArrayList<>();
          // d.child(0) is each declarator's binding pattern, which may be a destructuring pattern.
          if (child.is("variableStatement")) for (JsNode d : child.children()) bindingNames(d.child(0), names);
          else if ((child.is("functionDeclaration") || child.is("classDeclaration")) && !child.children().isEmpty()) names.add(text(child.child(0)));
          else program.fail(n, "Unsupported CommonJS export declaration " + child.kind());
          for (String name : names) exportBinding(n, name, name);
          // The declaration prints without its export keyword.
          replacements.put(n, render(child));
        }
      }
    }
    boolean imported(JsNode n, String name) {
      ScopeAnalysis.Scope owner = scopes.scope(n).resolve(name);
      // A local binding that shadows the import resolves to an inner scope, so it is left as
      // written.
      return imports.containsKey(name) && (owner == null || owner == scopes.scope(program.root()));
    }
    // True when the identifier is the target of an assignment, update or for-statement head.
    boolean written(JsNode n) {
      // Walks up through parentheses and object or array literals, so destructuring targets such
      // as "[a] = x" count as writes.
      JsNode use = n; JsNode parent = parents.get(use);
      while (parent != null) {
        // "a.b = 1" and "o[a]" use the binding without writing it.
        if (parent.is("memberExpression") || parent.is("computedName")) return false;
        if (parent.is("updateExpression") || parent.is("unaryExpression") && (parent.attribute("operator").equals("++") || parent.attribute("operator").equals("--"))) return true;
        if (parent.is("assignmentExpression")) return parent.child(0) == use;
        if (parent.is("forStatement")) return parent.child(0) == use;
        if (parent.is("parenthesizedExpression") || parent.is("objectMember") || parent.is("objectLiteral") || parent.is("arrayLiteral") || parent.is("spreadElement")) { use = parent; parent = parents.get(use); continue; }
        return false;
      }
      return false;
    }
    @Override protected String render(JsNode n) {
      if (replacements.containsKey(n)) return replacements.get(n);
      if (n.is("importExpression") || n.is("importMetaExpression")) program.fail(n, "CommonJS conversion does not support " + n.kind());
      // A shorthand property "{a}" must become "a:expr" once a names an import, or the key would
      // be lost.
      if (n.is("objectMember") && n.children().size() == 1 && n.attribute("spread").equals("false")) {
        JsNode key = n.child(0); String name = ScopeAnalysis.decode(text(key));
        if (imported(key, name)) { if (written(key)) program.fail(key, "Cannot assign to an imported binding"); return text(key) + ":" + imports.get(name); }
      }
      if (n.is("identifier") && n.attribute("bindingName").isEmpty()) {
        String name = ScopeAnalysis.decode(text(n));
        if (imported(n, name)) {
          JsNode use = n;
          while (parents.get(use) != null && parents.get(use).is("parenthesizedExpression")) use = parents.get(use);
          JsNode parent = parents.get(use);
          if (written(n)) program.fail(n, "Cannot assign to an imported binding");
          // Calls through "(0,...)" so the module object is not passed as "this".
          boolean call = parent != null && (parent.is("argumentsExpression") || parent.is("taggedTemplateExpression")) && parent.child(0) == use;
          return call ? "(0," + imports.get(name) + ")" : imports.get(name);
        }
      }
      // A statement that now starts with "(0," would call the value of a preceding statement
      // written without a semicolon; in a statement list ";" ends that one.
      if (n.is("expressionStatement") && Set.of("program", "functionBody", "block", "switchStatement").contains(parents.get(n).kind())) {
        String statement = super.render(n);
        // The semicolon is added only when the rewrite, not the source, introduced the leading
        // parenthesis.
        return statement.startsWith("(") && !text(n).startsWith("(") ? ";" + statement : statement;
      }
      return super.render(n);
    }
    @Override public String print() {
      if (!isModule) return super.print();
      // The __esModule flag lets importers built by this pass pick .default through defaults.
      StringBuilder prelude = new StringBuilder("'use strict';Object.defineProperty(" + exported + ",'__esModule',{value:true});");
      // Each export is a getter, so importers always see the current binding value.
      for (Map.Entry<String, String> e : exports.entrySet()) prelude.append("Object.defineProperty(").append(exported).append(',').append(quote(e.getKey())).append(",{enumerable:true,get:function(){return ").append(e.getValue()).append(";}});");
      // Requires run after every getter is defined, so a module required from here that requires
      // this one back already finds the export getters in place.
      for (String dependency : dependencies.values()) prelude.append(dependency);
      if (!stars.isEmpty()) {
        // Star re-exports skip explicit exports; names offered by more than one module are dropped.
        String owners = scopes.fresh("starOwners"); String explicit = scopes.fresh("explicitExports");
        prelude.append("var ").append(owners).append("=Object.create(null),").append(explicit).append("=Object.create(null);");
        for (String key : exports.keySet()) prelude.append(explicit).append('[').append(quote(key)).append("]=true;");
        // If modules m1 and m2 both offer k, m1 defines the getter and m2 then deletes it;
        // configurable:true is what allows that delete.
        for (String ref : stars) prelude.append("Object.keys(").append(ref).append(").forEach(function(k){if(k==='default'||k==='__esModule'||").append(explicit).append("[k])return;if(Object.prototype.hasOwnProperty.call(").append(owners).append(",k)){if(").append(owners).append("[k]!==").append(ref).append(")delete ").append(exported).append("[k];return;}").append(owners).append("[k]=").append(ref).append(";Object.defineProperty(").append(exported).append(",k,{enumerable:true,configurable:true,get:function(){return ").append(ref).append("[k];}});});");
      }
      String body = super.print(); String hashbang = "";
      // A hashbang line must stay first, so it is moved ahead of the wrapper.
      if (body.startsWith("#!")) { int line = body.indexOf('\n'); hashbang = line < 0 ? body + "\n" : body.substring(0, line + 1); body = line < 0 ? "" : body.substring(line + 1); }
      // void 0 leaves the wrapper without a module this, and the host's require, exports and
      // module are passed into the wrapper's parameters.
      return hashbang + "(function(" + require + "," + exported + "," + module + "){" + prelude + body + "\n}).call(void 0,require,exports,module);";
    }
  }
}
