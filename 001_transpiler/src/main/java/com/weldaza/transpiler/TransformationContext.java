/*
 * Holds what a transformation pass works with: the original text and parsed Program, one shared
 * SourceEdits, options, diagnostics and runtime names per node. Every edit method funnels into
 * that SourceEdits, so edits from all passes must not overlap, and render shows the text with all
 * of them applied. rewrite discards the recorded edits, replaces the program range with new text,
 * and makes artifact return unmapped output from then on.
 */
package com.weldaza.transpiler;

import com.weldaza.transpiler.internal.parser.SourceParser;
import com.weldaza.transpiler.internal.source.CompilationArtifact;
import com.weldaza.transpiler.internal.source.SourceText;
import com.weldaza.transpiler.syntax.Program;
import com.weldaza.transpiler.syntax.SourceRange;
import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Mutable view over a Syntax Tree that records syntactic replacements by source range. */
public final class TransformationContext {
  private final String sourceName;
  private final JavaScriptTarget target;
  private TranspileOptions options;
  private final SourceText source;
  private final Program program;
  private SourceEdits edits;
  void options(TranspileOptions value) { options = value; }
  /**
   * Derives options for a nested transpile by copying the current ones while forcing preserved
   * target and module, no source map, all comments and automatic format.
   */
  TranspileOptions nestedOptions() { return options().toBuilder().target(JavaScriptTarget.PRESERVE).module(ModuleKind.PRESERVE)
      .sourceMap(SourceMapMode.NONE).comments(CommentMode.ALL).format(OutputFormat.AUTO).build(); }
  /**
   * TSX and JSX media types parse as TSX, AUTO parses as TYPESCRIPT, and every other media type
   * parses as TS.
   */
  SourceParser.Language inputLanguage() { return options().mediaType() == MediaType.TSX || options().mediaType() == MediaType.JSX
      ? SourceParser.Language.TSX : options().mediaType() == MediaType.AUTO ? SourceParser.Language.TYPESCRIPT
      : SourceParser.Language.TS; }
  SourceParser.Language outputLanguage() { return options().jsx().mode() == JsxMode.PRESERVE ? SourceParser.Language.JSX : SourceParser.Language.JAVASCRIPT; }
  /**
   * Without explicit options, defaults carrying this context's target are built again on every
   * call.
   */
  public TranspileOptions options() { return options == null ? TranspileOptions.builder().target(target).build() : options; }
  private boolean mapped = true;
  private JsxLoweringPass jsxPass;
  CompilationArtifact artifact(String original) {
    // A leading byte-order mark in the original text passes offset 1 into the original artifact.
    CompilationArtifact result = edits.artifact(CompilationArtifact.original(source.text(), original.startsWith("\ufeff") ? 1 : 0));
    return mapped ? result : CompilationArtifact.unmapped(result.text());
  }
  /**
   * Appends at the end of the text, but uses the node's start as origin so the added code maps
   * back to that node.
   */
  void appendFrom(SyntaxNode node, String text) { edits.replace(SourceRange.at(source.length()), text, node.range().start()); }
  private DecoratorMode decoratorMode = DecoratorMode.STANDARD;
  void jsxPass(JsxLoweringPass pass) { jsxPass = pass; }
  /**
   * Without an installed pass, each call returns a new JsxLoweringPass.
   */
  JsxLoweringPass jsxPass() { return jsxPass == null ? new JsxLoweringPass() : jsxPass; }
  void decoratorMode(DecoratorMode mode) { decoratorMode = mode; }
  DecoratorMode decoratorMode() { return decoratorMode; }
  private final List<Diagnostic> diagnostics = new ArrayList<>();
  private final Map<SyntaxNode, List<String>> runtimeReferences = new IdentityHashMap<>();
  /**
   * Names accumulate per node in call order; duplicates are kept and null is rejected.
   */
  public void reference(SyntaxNode node, String name) { runtimeReferences.computeIfAbsent(node, n -> new ArrayList<>()).add(Objects.requireNonNull(name)); }
  public List<String> references(SyntaxNode node) {
    List<String> names = runtimeReferences.get(node);
    return names == null ? Collections.emptyList() : Collections.unmodifiableList(names);
  }
  TransformationContext(String sourceName, String source, Program program, JavaScriptTarget target) { this.sourceName = sourceName; this.target = target;
    this.source = new SourceText(source); this.program = program; this.edits = new SourceEdits(source); }
  public String sourceName() { return sourceName; }
  public String source() { return source.text(); }
  public JavaScriptTarget target() { return target; }
  public Program program() { return program; }
  public List<Token> tokens() { return program.tokens(); }
  public String slice(SourceRange range) { return source.slice(range); }
  public String slice(SyntaxNode node) { return slice(node.range()); }
  public String slice(Token token) { return slice(token.range()); }
  public void remove(SyntaxNode node) { remove(node.range()); }
  public void remove(Token token) { remove(token.range()); }
  public void remove(SourceRange range) { replace(range, ""); }
  public void replace(SyntaxNode node, String text) { replace(node.range(), text); }
  public void replace(Token token, String text) { replace(token.range(), text); }
  public void replace(Token first, Token last, String text) { replace(new SourceRange(first.range().start(), last.range().end()), text); }
  public void replace(SourceRange range, String text) { edits.replace(range, text); }
  public void insert(int offset, String text) { replace(SourceRange.at(offset), text); }
  public void insertAfter(Token token, String text) { insert(token.range().end(), text); }
  public void append(String text) { edits.append(text); }
  public void unsupported(SyntaxNode node, String message) { error(node.range(), "TS_UNSUPPORTED", message); }
  public void error(Token token, String code, String message) { error(token.range(), code, message); }
  /**
   * The range is validated before its start offset is turned into a line and column.
   */
  public void error(SourceRange range, String code, String message) { source.checkRange(range); SourceText.Location location = source.location(range.start());
    diagnostics.add(new Diagnostic(sourceName, location.line(), location.column(), code, message)); }
  /**
   * Returns a snapshot, so later errors do not appear in lists already handed out.
   */
  public List<Diagnostic> diagnostics() { return List.copyOf(diagnostics); }
  /**
   * Starting a fresh SourceEdits on the original text drops every earlier edit. Any later edit
   * overlapping the program range then throws, because the whole range is now one replacement.
   */
  void rewrite(String source) { mapped = false; this.edits = new SourceEdits(this.source.text()); edits.replace(program.range(), source); }
  String render() { return edits.render(); }
  String render(SourceRange range) { return edits.render(range); }
  void reportDiagnostics(List<Diagnostic> errors) { diagnostics.addAll(errors); }
}
