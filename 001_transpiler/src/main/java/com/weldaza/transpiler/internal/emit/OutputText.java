/*
 * Reprints parsed JavaScript or JSX token by token to drop comments and compress whitespace,
 * recording in a CompilationArtifact which text is sliced from the input and which is generated.
 * applyArtifact parses the artifact text and marks JSX text spans as opaque. It then streams the
 * tokens while tracking a pending space, whether it is at a line start and the previous token.
 * Afterwards it reparses the result and throws TargetFailure if either parse fails. For READABLE
 * format the checked tree goes to ReadableJavaScriptPrinter, which lays out the text again while
 * keeping the slices mapped to the input.
 */
package com.weldaza.transpiler.internal.emit;

import com.weldaza.transpiler.CommentMode;
import com.weldaza.transpiler.JsxMode;
import com.weldaza.transpiler.OutputFormat;
import com.weldaza.transpiler.TranspileOptions;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.TargetFailure;
import com.weldaza.transpiler.internal.parser.RecursiveDescentParser;
import com.weldaza.transpiler.internal.parser.SourceParser;
import com.weldaza.transpiler.internal.source.CompilationArtifact;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class OutputText {
  private OutputText() {}

  public static String apply(
      String name,
      String source,
      TranspileOptions options) {
    // Wraps plain source as an original artifact at offset 0 and keeps only the resulting text.
    return applyArtifact(name, CompilationArtifact.original(source, 0), options).text();
  }

  public static CompilationArtifact applyArtifact(
      String name, CompilationArtifact input, TranspileOptions options) {
    // JSX syntax is accepted only when JSX is preserved; otherwise the text is parsed as plain
    // JavaScript.
    boolean jsx = options.jsx().mode() == JsxMode.PRESERVE;
    String source = input.text();
    SourceParser.Language language = jsx ? SourceParser.Language.JSX : SourceParser.Language.JAVASCRIPT;
    SourceParser.Result parsed = new RecursiveDescentParser().parse(name, source, language);
    if (!parsed.successful()) throw new TargetFailure(parsed.diagnostics());
    // JSX text spans are copied verbatim, without touching their whitespace
    Map<Integer, Integer> opaque = new HashMap<>();
    // Each jsxText or jsxString node's start offset is mapped to its end, so the loop can copy the
    // whole span at once.
    parsed.program()
        .walk(
            n -> {
              if (n.kind().equals("jsxText") || n.kind().equals("jsxString")) {
                opaque.put(n.range().start(), n.range().end());
                return false;
              }
              return true;
            });
    CompilationArtifact.Builder out = new CompilationArtifact.Builder();
    // skip is the end of the last opaque span copied; tokens starting before it lie inside that
    // span and are passed over.
    int skip = -1;
    boolean pendingSpace = false, lineStart = true;
    Token previous = null;
    for (Token token : parsed.program().tokens()) {
      int start = token.range().start(), end = token.range().end();
      if (start < skip || token.kind() == TokenKind.EOF) continue;
      Integer opaqueEnd = opaque.get(start);
      if (opaqueEnd != null) {
        out.slice(input, start, opaqueEnd);
        skip = opaqueEnd;
        previous = token;
        pendingSpace = false;
        lineStart = false;
      } else if (token.kind() == TokenKind.COMMENT
          && (options.comments() != CommentMode.ALL && (options.comments() != CommentMode.LEGAL || !legal(token.text())))) {
        // a dropped comment keeps its line breaks so line-sensitive syntax stays intact
        boolean line = false;
        // Comments are dropped unless the mode is ALL, or the mode is LEGAL and the comment is
        // legal. Each line terminator inside a dropped comment, including U+2028 and U+2029, is
        // still copied, so a block comment spanning two lines leaves one newline.
        for (int i = start; i < end; i++) {
          char c = source.charAt(i);
          if (c == '\n' || c == '\r' || c == 0x2028 || c == 0x2029) {
            out.slice(input, i, i + 1);
            line = true;
          }
        }
        if (line) { lineStart = true; pendingSpace = false; }
        else if (options.format() == OutputFormat.COMPACT) pendingSpace = true;
        else out.generated(" ");
      } else if (options.format() == OutputFormat.COMPACT && token.kind() == TokenKind.WHITESPACE) {
        // In COMPACT, whitespace is never copied. It only sets pendingSpace, and one space is
        // written later only when the two tokens around it would otherwise merge.
        pendingSpace = true;
      } else if (token.kind() == TokenKind.LINE_TERMINATOR) {
        // Line terminators are kept in every format, so automatic semicolon insertion and forms
        // such as return followed by a newline parse the same.
        out.slice(input, start, end);
        lineStart = true;
        pendingSpace = false;
      } else {
        // No space is written at a line start or before the first token.
        if (pendingSpace && !lineStart && separate(previous, token)) out.generated(" ");
        pendingSpace = false;
        out.slice(input, start, end);
        previous = token;
        lineStart = false;
      }
    }
    CompilationArtifact result = out.build();
    // An incomplete input yields an incomplete result.
    if (!input.complete()) result = result.incomplete();
    // Reparsing the output detects any syntax error introduced by the removals and yields the tree
    // that the readable printer needs.
    SourceParser.Result checked = new RecursiveDescentParser().parse(name, result.text(), language);
    if (!checked.successful()) throw new TargetFailure(checked.diagnostics());
    if (options.format() == OutputFormat.READABLE)
      result =
          new ReadableJavaScriptPrinter(
                  new JsProgram(
                      name,
                      result.text(),
                      JsNode.from(checked.program()),
                      checked.program().tokens()))
              .printArtifact(result);
    return result;
  }

  private static boolean legal(String text) {
    return text.startsWith("/*!") || text.contains("@license") || text.contains("@preserve");
  }

  private static boolean word(char c) {
    // Any non-ASCII character and the backslash count as word characters, since either can
    // continue an identifier or an escape.
    return c >= 0x80
        || (c >= 'a' && c <= 'z')
        || (c >= 'A' && c <= 'Z')
        || (c >= '0' && c <= '9')
        || c == '_'
        || c == '$'
        || c == '\\';
  }

  // whether removing the whitespace between two tokens would merge them into different tokens
  private static boolean separate(Token a, Token b) {
    if (a == null) return false;
    // Comments and hashbangs always keep a space on either side.
    if (a.kind() == TokenKind.COMMENT || a.kind() == TokenKind.HASHBANG || b.kind() == TokenKind.COMMENT)
      return true;
    String left = a.text(), right = b.text();
    if (left.isEmpty() || right.isEmpty()) return false;
    char x = left.charAt(left.length() - 1), y = right.charAt(0);
    if (word(x) && word(y)) return true;
    // After a number, a following dot or word character would join it, as 1 .x would become 1.x;
    // after a regular expression, a word character would read as a flag.
    if ((a.kind() == TokenKind.NUMBER && (y == '.' || word(y)))
        || (a.kind() == TokenKind.REGULAR_EXPRESSION && word(y))) return true;
    // A token ending in a dot followed by a digit would read as a decimal such as .5.
    if (x == '.' && Character.isDigit(y)) return true;
    // The last and first characters form a pair that is checked against operators and comment
    // openers; a + +b would become a++b. The cases < followed by ! and - followed by > are tested
    // explicitly, which keeps HTML-like comment openers from forming.
    String pair = "" + x + y;
    return Arrays.asList(
            "++", "--", "**", "&&", "||", "??", "?.", "+=", "-=", "*=", "/=", "%=", "==", "!=", "<=",
            ">=", "<<", ">>", "=>", "&=", "|=", "^=", "//", "/*", "..", "<!--", "-->")
            .contains(pair)
        || (x == '<' && y == '!')
        || (x == '-' && y == '>');
  }
}
