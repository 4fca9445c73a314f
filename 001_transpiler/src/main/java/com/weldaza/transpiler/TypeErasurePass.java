/*
 * Strips TypeScript-only syntax by recording text edits on the TransformationContext during one
 * walk over the parsed tree. Import-equals and export-assignment forms become CommonJS code,
 * import and export declarations are kept, trimmed or removed, constructors with parameter
 * properties get this-assignments injected, and type-only or erased syntax is deleted. Two flags
 * track whether module syntax survived or was erased, so a file whose imports and exports were all
 * removed can still be marked as a module.
 */
package com.weldaza.transpiler;

import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.internal.lowering.SuperCallSites;
import com.weldaza.transpiler.internal.parser.ParsedNode;
import com.weldaza.transpiler.internal.typescript.ImportElision;
import com.weldaza.transpiler.internal.typescript.TypeOnlySyntax;
import com.weldaza.transpiler.syntax.SourceRange;
import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Removes compile-time-only declarations and syntax before lowering. */
public final class TypeErasurePass implements TransformationPass {
  @Override public void transform(TransformationContext context) {
    // Single-element arrays let the walk lambda set these flags, since it cannot assign captured
    // locals.
    boolean[] erasedModule = {false};
    boolean[] runtimeModule = {false};
    var imports = new ImportElision(context);
    // && binds tighter than ||, so this matches any top-level export assignment, or an
    // import-equals whose value is a string literal as in `import x = require("m")`.
    boolean commonJs = context.program().children().stream().anyMatch(n -> n.kind().equals("exportAssignment") || n.kind().equals("importEqualsDeclaration") && n.children().get(1).kind().equals("stringLiteral"));
    if (commonJs) {
      // The directive goes after a shebang line: for "#!node\nx" the newline is at index 6, so the
      // insertion point is 7.
      int start = context.source().startsWith("#!") ? context.source().indexOf('\n') + 1 : 0;
      context.insert(start, "\"use strict\";\n");
    }
    context.program().walk(node -> {
      if (node.kind().equals("jsxTypeArguments")) {
        // Type arguments on JSX elements are removed here only when JSX is preserved; otherwise
        // the node is left in place.
        if (context.options().jsx().mode() == JsxMode.PRESERVE) context.remove(node);
        return false;
      }
      if (node.kind().equals("decorator")) return false;
      if (node instanceof ParsedNode parsed) {
        if (node.kind().equals("importEqualsDeclaration")) {
          // An import-equals survives only when it is not type-only and its binding is used: the
          // text around the value is replaced, so `import fs = require("fs");` becomes `var fs =
          // require("fs");` and `import A = B.C;` becomes `var A = B.C;`.
          if (!parsed.attribute("typeOnly").equals("true") && imports.usesImport(((ParsedNode) node.children().get(0)).attribute("bindingName"))) {
            SyntaxNode name = node.children().get(0), value = node.children().get(1);
            boolean external = value.kind().equals("stringLiteral");
            context.replace(new SourceRange(node.range().start(), value.range().start()), "var " + context.slice(name) + " = " + (external ? "require(" : ""));
            context.replace(new SourceRange(value.range().end(), node.range().end()), external ? ");" : ";");
          } else context.remove(node);
          return false;
        }
        if (node.kind().equals("exportAssignment")) {
          context.replace(new SourceRange(node.range().start(), node.children().get(0).range().start()), "module.exports = ");
          return true;
        }
        if (node.kind().equals("importDeclaration")) {
          // The boolean from ImportElision picks the flag: true counts as a runtime import, false
          // as an erased one.
          if (imports.transform(parsed)) runtimeModule[0] = true;
          else erasedModule[0] = true;
          return false;
        }
        if (node.kind().equals("namespaceExport") && node.children().stream().anyMatch(n -> TypeOnlySyntax.DECLARATIONS.contains(n.kind()))) {
          context.remove(node);
          return false;
        }
        if (node.kind().equals("exportDeclaration")) {
          SyntaxNode items = node.children().stream().filter(n -> n.kind().equals("moduleItems")).findFirst().orElse(null);
          // A declaration counts as all-types only with a non-empty specifier list whose entries
          // are all typeSpecifier and no default binding, so an empty `export {}` is kept.
          boolean allTypes = items != null && !items.children().isEmpty() && items.children().stream().allMatch(n -> n.kind().equals("typeSpecifier")) && !parsed.attribute("defaultBinding").equals("true");
          if (parsed.attribute("typeOnly").equals("true") || allTypes || node.children().stream().anyMatch(n -> TypeOnlySyntax.DECLARATIONS.contains(n.kind()))) {
            context.remove(node);
            erasedModule[0] = true;
            return false;
          }
          runtimeModule[0] = true;
        }
        if (node.kind().equals("moduleItems")) {
          // Rebuilds the braces from the source text of the non-type specifiers, so `{ type T, a,
          // b }` becomes `{ a, b }`.
          if (node.children().stream().anyMatch(n -> n.kind().equals("typeSpecifier"))) context.replace(node, "{ " + node.children().stream().filter(n -> !n.kind().equals("typeSpecifier")).map(context::slice).collect(Collectors.joining(", ")) + " }");
          return false;
        }
        if (node.kind().equals("constructorDeclaration")) parameterProperties(context, parsed);
      }
      // Type-only and erased kinds are deleted with their subtree; enumDeclaration is the only
      // other kind that returns false, and every remaining node returns true.
      if (TypeOnlySyntax.DECLARATIONS.contains(node.kind()) || TypeOnlySyntax.ERASED.contains(node.kind())) { context.remove(node); return false; }
      return !node.kind().equals("enumDeclaration");
    });
    // If module syntax was erased and none was kept, `export {};` is appended after the first
    // top-level import or export so the output is still parsed as an ES module.
    if (erasedModule[0] && !runtimeModule[0]) {
      SyntaxNode origin = context.program().children().stream().filter(n -> n.kind().equals("importDeclaration") || n.kind().equals("exportDeclaration")).findFirst().get();
      context.appendFrom(origin, "\nexport {};\n");
    }
  }
  /** Moves parameter properties into constructor initializer code with TypeScript evaluation order. */
  private static void parameterProperties(TransformationContext context, ParsedNode constructor) {
    SyntaxNode parameters = constructor.children().stream().filter(n -> n.kind().equals("parameters")).findFirst().orElseThrow();
    SyntaxNode body = constructor.children().stream().filter(n -> n.kind().equals("functionBody")).findFirst().orElseThrow();
    List<String> assignments = new ArrayList<>();
    for (SyntaxNode node : parameters.children()) {
      if (!node.kind().equals("parameterProperty")) continue;
      ParsedNode parameter = (ParsedNode) node;
      if (parameter.attribute("simple").equals("true") && !parameter.attribute("rest").equals("true")) {
        String name = parameter.attribute("name");
        assignments.add("this." + name + " = " + name + ";");
      } else context.unsupported(node, "A parameter property must have a simple identifier.");
    }
    if (assignments.isEmpty()) return;
    // In a derived class `this` cannot be used until super() returns, so the assignments must run
    // after the super call rather than at the start of the body.
    if (constructor.attribute("derived").equals("true")) {
      List<SyntaxNode> calls = SuperCallSites.collect(body, SyntaxNode::kind, SyntaxNode::children);
      if (!SuperCallSites.collect(parameters, SyntaxNode::kind, SyntaxNode::children).isEmpty()) {
        context.unsupported(constructor, "Parameter properties with super() in parameter initializers are not supported.");
        return;
      }
      List<? extends SyntaxNode> directCalls = body.children().stream().filter(TypeErasurePass::directSuperCall).toList();
      // With exactly one super call that is also a top-level statement, the assignments go
      // straight after it; the leading semicolon ends that statement even when the source omitted
      // one.
      if (calls.size() == 1 && directCalls.size() == 1) context.insert(directCalls.get(0).range().end(), ";\n" + String.join("\n", assignments) + "\n");
      else if (!calls.isEmpty()) {
        ScopeAnalysis scopes = new ScopeAnalysis(new JsProgram(context.sourceName(), context.source(), JsNode.from(context.program()), context.tokens()));
        if (scopes.dynamic()) {
          context.unsupported(constructor, "Parameter property initialization across control flow with direct eval or with cannot preserve lexical visibility.");
          return;
        }
        String initialize = scopes.fresh("parameters");
        // Otherwise the assignments go into an arrow function, which shares the constructor's
        // this, declared after the directive prologue under a name chosen by ScopeAnalysis.
        context.insert(directiveEnd(body), "\nconst " + initialize + " = () => {" + String.join("", assignments) + "};\n");
        for (SyntaxNode call : calls) {
          // Each super call becomes a comma expression, for example `super(1)` turns into
          // `(super(1), init(), this)` with init the generated name, so the assignments run once
          // that call returns and the expression still yields this.
          context.insert(call.range().start(), "(");
          context.insert(call.range().end(), ", " + initialize + "(), this)");
        }
      }
    } else context.insert(directiveEnd(body), "\n" + String.join("\n", assignments) + "\n");
  }
  /** Finds the insertion point after a function body's directive prologue, if any. */
  private static int directiveEnd(SyntaxNode body) {
    // Starts just past the opening brace and advances over each leading string-literal expression
    // statement, so for `{ "use strict"; f(); }` the result is the end of `"use strict";`.
    int position = body.range().start() + 1;
    for (SyntaxNode statement : body.children()) {
      if (!statement.kind().equals("expressionStatement") || !statement.children().get(0).kind().equals("stringLiteral")) break;
      position = statement.range().end();
    }
    return position;
  }
  /** Recognizes the top-level `super(...)` call statement in a derived constructor. */
  private static boolean directSuperCall(SyntaxNode node) {
    if (!node.kind().equals("expressionStatement") || node.children().size() != 1) return false;
    SyntaxNode expression = node.children().get(0);
    return expression.kind().equals("argumentsExpression") && expression.children().get(0).kind().equals("superExpression");
  }
}
