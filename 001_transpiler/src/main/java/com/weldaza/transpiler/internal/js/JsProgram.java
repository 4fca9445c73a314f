/*
 * Bundles a JavaScript source with its parse tree and full token list, and turns a node into its
 * text, its significant tokens or a thrown failure. parse runs the recursive-descent parser in
 * JavaScript mode and wraps the resulting tree. The other methods only read, except that the first
 * fail builds the line table used for positions.
 */
package com.weldaza.transpiler.internal.js;

import com.weldaza.transpiler.Diagnostic;
import com.weldaza.transpiler.internal.parser.RecursiveDescentParser;
import com.weldaza.transpiler.internal.parser.SourceParser;
import com.weldaza.transpiler.internal.source.SourceText;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed JavaScript text: tree, source and every token, trivia and EOF included.
 */
public final class JsProgram {
    private final String sourceName;
    private final String source;
    private final JsNode root;
    private final List<Token> tokens;
    /**
     * Built lazily on the first fail; that is why it is not final.
     */
    private SourceText lines;

    public JsProgram(String sourceName, String source, JsNode root, List<Token> tokens) {
        this.sourceName = sourceName;
        this.source = source;
        this.root = root;
        this.tokens = List.copyOf(tokens);
    }

    /**
     * A failed parse throws, with positions in source.
     */
    public static JsProgram parse(String sourceName, String source) {
        SourceParser.Result parsed = new RecursiveDescentParser().parse(sourceName, source, SourceParser.Language.JAVASCRIPT);
        // The diagnostics are tied to this source, so positions point into the text that was
        // parsed rather than the text being compiled.
        if (!parsed.successful()) throw new TargetFailure(parsed.diagnostics(), source);
        return new JsProgram(sourceName, source, JsNode.from(parsed.program()), parsed.program().tokens());
    }

    public String sourceName() { return sourceName; }

    public String source() { return source; }

    public JsNode root() { return root; }

    public List<Token> tokens() { return tokens; }

    public String text(JsNode node) { return source.substring(node.range().start(), node.range().end()); }

    /**
     * Tokens inside the node, without trivia and EOF. Tokens are in source order, so the first is
     * found by binary search.
     */
    public List<Token> significantTokens(JsNode node) {
        // This is a lower-bound search: low ends at the first token whose start is not before the
        // node's start, or at size when there is none.
        int low = 0, high = tokens.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (tokens.get(middle).range().start() < node.range().start()) low = middle + 1; else high = middle;
        }
        List<Token> result = new ArrayList<>();
        // The loop stops at the first token ending past the node, so the scan never reads beyond
        // the node's range.
        for (int i = low; i < tokens.size() && tokens.get(i).range().end() <= node.range().end(); i++) {
            Token token = tokens.get(i);
            if (!token.trivia() && token.kind() != TokenKind.EOF) result.add(token);
        }
        return result;
    }

    /**
     * Always throws, so callers may go on as if it returned nothing.
     */
    public void fail(JsNode node, String message) {
        if (lines == null) lines = new SourceText(source);
        // Line and column are one-based, with the column counted in code points from the node's
        // start.
        SourceText.Location at = lines.location(node.range().start());
        throw new TargetFailure(List.of(new Diagnostic(sourceName, at.line(), at.column(), "JS_TARGET", message)), source);
    }
}
