/*
 * Reprints a JavaScript syntax tree by copying the source text around each child and printing each
 * child recursively. A subclass overrides render to rewrite selected nodes, and every other node
 * reproduces its original text.
 */
package com.weldaza.transpiler.internal.emit;

import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;

import java.util.function.Function;

public class JavaScriptPrinter {
  protected final JsProgram program;

  public JavaScriptPrinter(JsProgram program) {
    this.program = program;
  }

  public String print() {
    return render(program.root());
  }

  protected String render(JsNode node) {
    return children(node, this::render);
  }

  /**
   * Children must lie in source order inside the node's range. The gaps before, between and after
   * them are copied verbatim.
   */
  protected String children(JsNode node, Function<JsNode, String> printer) {
    StringBuilder output = new StringBuilder();
    int cursor = node.range().start();
    for (JsNode child : node.children()) {
      output.append(program.source(), cursor, child.range().start()).append(printer.apply(child));
      cursor = child.range().end();
    }
    return output.append(program.source(), cursor, node.range().end()).toString();
  }

  protected String text(JsNode node) {
    return program.text(node);
  }

  public static String quote(String value) {
    // Backslashes are escaped first, so the backslashes added for quotes and line breaks are not
    // doubled again.
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
  }
}
