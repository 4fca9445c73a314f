/*
 * Extends the reprinter with temporary variables. Lowering code calls temporary() for a fresh
 * name, and render collects these names per program, function body, expression-bodied arrow and
 * parameter initializer. It then declares them with one var statement in that scope. The
 * temporaries list is swapped out on entry to each such scope and restored afterwards, so each
 * name lands in the innermost scope. A scope's children must be rendered before its declarations
 * are read.
 */
package com.weldaza.transpiler.internal.emit;

import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class ScopedJavaScriptPrinter extends JavaScriptPrinter {
  protected final ScopeAnalysis scopes;

  /**
   * Names handed out in the scope currently being rendered; this list is replaced for each nested
   * scope.
   */
  private List<String> temporaries = new ArrayList<>();

  public ScopedJavaScriptPrinter(JsProgram program) {
    super(program);
    scopes = new ScopeAnalysis(program);
  }

  protected String temporary() {
    // Direct eval or with makes scope resolution dynamic, so a temporary's visibility cannot be
    // preserved and the lowering is failed.
    if (scopes.dynamic())
      program.fail(
          program.root(), "Lowering with direct eval or with cannot preserve temporary visibility");
    String name = scopes.fresh("value");
    temporaries.add(name);
    return name;
  }

  @Override
  protected String render(JsNode node) {
    if (node.is("program") || node.is("functionBody")) return body(node);
    // An arrow with an expression body that needed temporaries becomes a block body returning the
    // expression; x=>f(x) with a temporary t becomes x=>{var t;\nreturn f(x);}, where f(x) is the
    // rewritten expression.
    if (node.is("arrowFunction") && !node.child(node.children().size() - 1).is("functionBody")) {
      JsNode expression = node.child(node.children().size() - 1);
      List<String> previous = temporaries;
      temporaries = new ArrayList<>();
      String value = render(expression);
      String declarations = declarations();
      temporaries = previous;
      return children(node, n -> n == expression
          ? declarations.isEmpty() ? value : "{" + declarations + "return " + value + ";}"
          : render(n));
    }
    if (node.is("parameterInitializer")) {
      List<String> previous = temporaries;
      temporaries = new ArrayList<>();
      String value = super.render(node);
      String declarations = declarations();
      temporaries = previous;
      // The initializer's temporaries are declared inside an immediately invoked arrow, so they
      // live in the initializer's own scope rather than the function body.
      return declarations.isEmpty()
          ? value
          : "(()=>{" + declarations + "return " + value + ";})()";
    }
    return super.render(node);
  }

  private String declarations() {
    return temporaries.isEmpty() ? "" : "var " + String.join(",", temporaries) + ";\n";
  }

  private String body(JsNode node) {
    List<String> previous = temporaries;
    temporaries = new ArrayList<>();
    Map<JsNode, String> rendered = new IdentityHashMap<>();
    // Children are rendered first, so every temporary they request is known before the declaration
    // is placed.
    for (JsNode child : node.children()) rendered.put(child, render(child));
    String declarations = declarations();
    temporaries = previous;
    if (declarations.isEmpty()) return children(node, rendered::get);
    // The declarations go right after the opening brace of a function body, or at the start of a
    // program, moved past a hashbang line.
    int insertion = node.is("program") ? 0 : node.range().start() + 1;
    if (node.is("program") && program.source().startsWith("#!")) {
      int line = program.source().indexOf('\n');
      insertion = line < 0 ? program.source().length() : line + 1;
    }
    // declarations go after the directive prologue
    for (JsNode child : node.children()) {
      // Each leading expression statement whose first child is a string literal is a directive
      // such as "use strict"; the insertion point moves past it so the directive keeps its effect.
      if (!child.is("expressionStatement") || !child.child(0).is("stringLiteral")) break;
      insertion = child.range().end();
    }
    StringBuilder result = new StringBuilder();
    int cursor = node.range().start();
    boolean added = false;
    for (JsNode child : node.children()) {
      if (!added && insertion <= child.range().start()) {
        // The leading semicolon ends any preceding statement that has none of its own, such as a
        // directive written without one.
        result.append(program.source(), cursor, insertion).append(';').append(declarations);
        cursor = insertion;
        added = true;
      }
      result.append(program.source(), cursor, child.range().start()).append(rendered.get(child));
      cursor = child.range().end();
    }
    // When no child starts at or after the insertion point, as in an empty body or one holding
    // only directives, the declarations are placed after the last child.
    if (!added) {
      result.append(program.source(), cursor, insertion).append(';').append(declarations);
      cursor = insertion;
    }
    return result.append(program.source(), cursor, node.range().end()).toString();
  }
}
