/*
 * Rewrites JSX elements into calls of a factory given as a dotted identifier, using the fragment
 * expression for elements without a name. transform first records this pass on the context, where
 * the enum pass later finds it for nested initializers. Unless the mode is PRESERVE, it then walks
 * the tree twice: once to register references to the factory and fragment root names, then to
 * lower each element. lower writes the call text through a Writer that replaces only the source
 * between kept child expressions. Nested elements inside those children are lowered by their own
 * visits.
 */
package com.weldaza.transpiler;

import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.parser.ParsedNode;
import com.weldaza.transpiler.internal.typescript.JsxEntities;
import com.weldaza.transpiler.internal.typescript.JsxNames;
import com.weldaza.transpiler.internal.typescript.TypeOnlySyntax;
import com.weldaza.transpiler.syntax.SourceRange;
import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.ArrayList;
import java.util.List;

/** Lowers JSX elements to calls of the configured factory. */
public final class JsxLoweringPass implements TransformationPass {
  /**
   * Both hold validated dotted identifiers. Only the part before the first dot is registered as a
   * reference.
   */
  private final String factory;
  private final String fragment;

  public JsxLoweringPass() {
    this("React.createElement", "React.Fragment");
  }

  public JsxLoweringPass(String factory, String fragment) {
    this.factory = qualified(factory);
    this.fragment = qualified(fragment);
  }

  /**
   * Rejects null and anything but dot-separated identifiers: React.createElement passes, while
   * a.b() throws IllegalArgumentException.
   */
  private static String qualified(String value) {
    if (value == null
        || !value.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*")) {
      throw new IllegalArgumentException("Expected a qualified JavaScript identifier");
    }
    return value;
  }

  @Override
  public void transform(TransformationContext context) {
    // Registration happens before the PRESERVE check, so the enum pass finds this pass in every
    // mode.
    context.jsxPass(this);
    if (context.options().jsx().mode() == JsxMode.PRESERVE) {
      return;
    }
    context.program().walk(node -> {
      if (TypeOnlySyntax.DECLARATIONS.contains(node.kind())) {
        return false;
      }
      if (node.kind().equals("jsxElement")) {
        context.reference(node, factory.split("\\.")[0]);
        if (((ParsedNode) node).attribute("name").isEmpty()) {
          context.reference(node, fragment.split("\\.")[0]);
        }
      }
      return true;
    });
    // Enums are skipped because EnumLoweringPass runs this pass on each computed initializer
    // separately. Returning true after lowering lets elements inside kept child ranges get their
    // own edits.
    context.program().walk(node -> {
      if (TypeOnlySyntax.DECLARATIONS.contains(node.kind())
          || node.kind().equals("decorator")
          || node.kind().equals("enumDeclaration")) {
        return false;
      }
      if (node.kind().equals("jsxElement")) {
        lower(context, (ParsedNode) node);
      }
      return true;
    });
  }

  private void lower(TransformationContext context, ParsedNode node) {
    context.reference(node, factory.split("\\.")[0]);
    String name = node.attribute("name");
    // An empty name means a fragment. Intrinsic names become quoted string tags and others stay
    // expressions, so <Foo.Bar> keeps Foo.Bar.
    String tag = name;
    if (name.isEmpty()) {
      tag = fragment;
      context.reference(node, fragment.split("\\.")[0]);
    } else if (JsxNames.intrinsic(name)) {
      tag = JavaScriptPrinter.quote(name);
    }
    List<SyntaxNode> attributes = new ArrayList<>();
    List<SyntaxNode> children = new ArrayList<>();
    for (SyntaxNode child : node.children()) {
      if (child.kind().equals("jsxAttribute")
          || child.kind().equals("jsxSpreadAttribute")) {
        attributes.add(child);
      } else if (!child.kind().equals("jsxTag") && !child.kind().equals("jsxTypeArguments")) {
        children.add(child);
      }
    }
    // Example: <div id="a">hi {x}</div> becomes React.createElement("div", {"id": "a"}, "hi ",
    // (x)), with quote() supplying the string literals and x left in place from source.
    var output = new Writer(context, node.range().start());
    output.text.append(factory).append('(').append(tag).append(", ");
    if (attributes.isEmpty()) {
      output.text.append("null");
    } else {
      output.text.append('{');
      boolean comma = false;
      for (SyntaxNode attribute : attributes) {
        if (comma) {
          output.text.append(", ");
        }
        comma = true;
        if (attribute.kind().equals("jsxSpreadAttribute")) {
          output.text.append("...(");
          output.keep(attribute.children().get(0));
          output.text.append(')');
        } else {
          String key = ((ParsedNode) attribute).attribute("name");
          if (key.equals("__proto__")) {
            // JSX object properties are data, not the ordinary prototype-setting literal syntax.
            output.text.append("[\"__proto__\"]");
          } else {
            output.text.append(JavaScriptPrinter.quote(key));
          }
          output.text.append(": ");
          if (attribute.children().isEmpty()) { // Boolean shorthand is implicitly `true`.
            output.text.append("true");
            continue;
          }
          var value = attribute.children().get(0);
          // Quoted attribute values lose their quotes, have entities decoded and are quoted again.
          if (value.kind().equals("jsxString")) {
            String raw = context.slice(value);
            output.text.append(JavaScriptPrinter.quote(JsxEntities.decode(raw.substring(1, raw.length() - 1))));
          } else {
            output.text.append('(');
            output.keep(value);
            output.text.append(')');
          }
        }
      }
      output.text.append('}');
    }
    for (SyntaxNode child : children) {
      if (child.kind().equals("jsxText")) {
        // Text that collapses to nothing adds no argument.
        String text = text(context.slice(child));
        if (!text.isEmpty()) {
          output.text.append(", ").append(JavaScriptPrinter.quote(JsxEntities.decode(text)));
        }
      } else if (child.kind().equals("jsxSpreadChild")) {
        output.text.append(", ...(");
        output.keep(child.children().get(0));
        output.text.append(')');
      } else if (child.kind().equals("jsxExpression")) {
        if (!child.children().isEmpty()) { // An empty expression container adds no child.
          output.text.append(", (");
          output.keep(child.children().get(0));
          output.text.append(')');
        }
      } else {
        // Nested elements and other children are kept from source and lowered by their own visit.
        output.text.append(", ");
        output.keep(child);
      }
    }
    output.text.append(')');
    // Writes the closing parenthesis over the rest of the element, including any closing tag.
    output.finish(node.range().end());
  }

  /**
   * Collapses JSX text. Tabs become spaces, lines after the first lose leading spaces, lines
   * before the last lose trailing ones, empty lines vanish, and the rest join with single spaces.
   * Example: "\n  Hello\n  world  \n" gives "Hello world", while "hi " on one line stays "hi ".
   */
  private static String text(String raw) {
    String[] lines = raw.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
    var result = new StringBuilder();
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].replace('\t', ' ');
      if (i > 0) {
        line = line.replaceFirst("^ +", "");
      }
      if (i + 1 < lines.length) {
        line = line.replaceFirst(" +$", "");
      }
      if (!line.isEmpty()) {
        if (result.length() > 0 && i > 0) {
          result.append(' ');
        }
        result.append(line);
      }
    }
    return result.toString();
  }

  /**
   * Buffers generated text and writes it over the source gap from cursor to the next kept node, so
   * kept ranges retain their source and any edits made inside them.
   */
  private static final class Writer {
    final TransformationContext context;
    final StringBuilder text = new StringBuilder();
    /**
     * Source offset up to which the element is accounted for; it starts at the element start and
     * moves past each kept node.
     */
    int cursor;

    Writer(TransformationContext context, int cursor) {
      this.context = context;
      this.cursor = cursor;
    }

    void keep(SyntaxNode node) {
      finish(node.range().start());
      cursor = node.range().end();
    }

    void finish(int end) {
      // An empty gap with no text is skipped, so adjacent kept nodes cause no empty replacement.
      if (end != cursor || text.length() > 0) {
        context.replace(new SourceRange(cursor, end), text.toString());
      }
      text.setLength(0);
      cursor = end;
    }
  }
}
