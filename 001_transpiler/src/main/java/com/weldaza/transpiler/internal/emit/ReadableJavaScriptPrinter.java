/*
 * Pretty-prints a parsed program by re-emitting its significant tokens with generated line breaks,
 * two-space indentation and single spaces. The constructor's layout pass walks the tree once and
 * records source offsets: where a line must start, the braces of non-empty blocks, function bodies
 * and class bodies, and template literals and JSX elements to copy whole. printArtifact then
 * streams the tokens against those sets and records each token as a slice of the supplied
 * artifact, so its mapping survives. That artifact must share the offsets of this program's
 * source.
 */
package com.weldaza.transpiler.internal.emit;

import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.source.CompilationArtifact;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ReadableJavaScriptPrinter extends JavaScriptPrinter {
  /**
   * Token offsets: breaks start a new line, opens raise the indent after the token, and closes
   * lower it before the token.
   */
  private final Set<Integer> breaks = new HashSet<>(), opens = new HashSet<>(), closes = new HashSet<>();

  /**
   * Maps the start of each verbatim span to its end.
   */
  private final Map<Integer, Integer> templates = new HashMap<>();

  private static final Set<String> OPERATORS =
      Set.of(
          "=", "+=", "-=", "*=", "/=", "%=", "**=", "&&=", "||=", "??=", "&=", "|=", "^=", "<<=", ">>=",
          ">>>=", "+", "-", "*", "/", "%", "**", "==", "!=", "===", "!==", "<", ">", "<=", ">=",
          "&&", "||", "??", "&", "|", "^", "<<", ">>", ">>>", "?", "=>");
  private static final Set<String> CONTROL = Set.of("if", "for", "while", "switch", "catch", "with");

  public ReadableJavaScriptPrinter(JsProgram program) {
    super(program);
    layout(program.root());
  }

  private void layout(JsNode node) {
    if (node.is("templateLiteral") || node.is("jsxElement")) {
      // copied verbatim; nothing inside is laid out
      templates.put(node.range().start(), node.range().end());
      return;
    } else if (node.is("program") || node.is("block") || node.is("functionBody")) {
      // Each statement of a program, block or function body starts its own line. For blocks and
      // bodies, the last character of the node's range is taken as the closing brace.
      for (JsNode child : node.children()) breaks.add(child.range().start());
      if (!node.is("program"))
        body(node.range().start(), node.range().end() - 1, !node.children().isEmpty());
    } else if (node.is("classDeclaration") || node.is("classExpression")) {
      List<JsNode> members =
          node.children().stream()
              .filter(n -> n.is("methodDeclaration") || n.is("constructorDeclaration"))
              .toList();
      // The header ends after the last child before the first class element (a field or static
      // block too), so the search for { skips any braces in the name or the extends clause only.
      int headerEnd = node.range().start();
      for (JsNode child : node.children()) {
        if (members.contains(child) || child.is("propertyDeclaration") || child.is("staticBlock")) break;
        headerEnd = child.range().end();
      }
      for (Token token : program.significantTokens(node))
        if (token.range().start() >= headerEnd && token.text().equals("{")) {
          // Only methods and constructors make the body count as non-empty and get their own
          // lines, so a class holding only fields gets no breaks or indent.
          body(token.range().start(), node.range().end() - 1, !members.isEmpty());
          break;
        }
      for (JsNode member : members) breaks.add(member.range().start());
    }
    for (JsNode child : node.children()) layout(child);
  }

  private void body(int opening, int closing, boolean nonempty) {
    // An empty body such as {} stays on one line. Otherwise a break goes after the opening brace
    // and before the closing one.
    if (!nonempty) return;
    opens.add(opening);
    closes.add(closing);
    breaks.add(opening + 1);
    breaks.add(closing);
  }

  @Override
  public String print() {
    // Printing from the program's own source yields an artifact of its text at offset 0.
    return printArtifact(CompilationArtifact.original(program.source(), 0)).text();
  }

  public CompilationArtifact printArtifact(CompilationArtifact input) {
    CompilationArtifact.Builder out = new CompilationArtifact.Builder();
    int length = 0;
    Token previous = null;
    // lines counts the newlines owed before the next token; skipUntil is the end of a verbatim
    // span whose inner tokens are skipped.
    int indent = 0, lines = 0, skipUntil = -1;
    boolean space = false, lineStart = true;
    for (Token token : program.tokens()) {
      int offset = token.range().start();
      if (offset < skipUntil) { continue; }
      if (token.kind() == TokenKind.EOF) break;
      // A break requires at least one newline. A source line terminator also sets the count to
      // one, so runs of blank lines collapse to a single newline.
      if (breaks.contains(offset)) lines = Math.max(lines, 1);
      if (token.kind() == TokenKind.WHITESPACE) { space = true; continue; }
      if (token.kind() == TokenKind.LINE_TERMINATOR) { lines = 1; continue; }
      // The indent drops before the newline is written, so a closing brace lines up with the line
      // that opened it.
      if (closes.contains(offset)) indent--;
      // No newline is written before the first output, so the text never starts with a blank line.
      if (lines > 0 && length > 0) {
        out.generated("\n".repeat(lines));
        length += lines;
        lineStart = true;
      }
      if (lineStart) {
        out.generated("  ".repeat(Math.max(0, indent)));
        length += Math.max(0, indent) * 2;
      } else if (space || separated(previous, token)) {
        out.generated(" ");
        length++;
      }
      Integer templateEnd = templates.get(offset);
      if (templateEnd != null) {
        // A template or JSX element is copied whole and its inner tokens are skipped, so its
        // spacing and line breaks stay untouched.
        out.slice(input, offset, templateEnd);
        length += templateEnd - offset;
        skipUntil = templateEnd;
      } else {
        out.slice(input, token.range().start(), token.range().end());
        length += token.text().length();
      }
      lineStart = false;
      lines = 0;
      space = false;
      if (opens.contains(offset)) {
        indent++;
        lines = 1;
      }
      // A line comment or hashbang must end its line, or the next token would fall inside it.
      if (token.kind() == TokenKind.HASHBANG
          || (token.kind() == TokenKind.COMMENT && token.text().startsWith("//"))) lines = 1;
      previous = token;
    }
    // Non-empty output always ends with one newline.
    if (length > 0) out.generated("\n");
    return out.build();
  }

  private boolean separated(Token left, Token right) {
    if (left == null) return false;
    String a = left.text(), b = right.text();
    if (left.kind() == TokenKind.COMMENT || right.kind() == TokenKind.COMMENT) return true;
    if (a.equals(",") || a.equals(";") || a.equals(":")) return true;
    if (OPERATORS.contains(a) || OPERATORS.contains(b)) return true;
    // An opening parenthesis is spaced only after a control keyword, so a call stays f(x) while if
    // (x) gets its space.
    if (b.equals("(")) return CONTROL.contains(a);
    if (a.equals(")") && right.kind() == TokenKind.KEYWORD) return true;
    // A brace is spaced unless it follows (, [, . or ?., so ) { gets a space and ({ does not.
    if (b.equals("{")) return !Set.of("(", "[", ".", "?.").contains(a);
    if (a.equals("}")) return Set.of("else", "catch", "finally", "while").contains(b);
    return false;
  }
}
