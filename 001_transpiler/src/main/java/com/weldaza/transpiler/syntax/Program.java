/*
 * Root syntax node for a whole source text, holding the top-level children and the full token
 * stream. The constructor checks that the tokens tile the range from offset zero up to its end.
 */
package com.weldaza.transpiler.syntax;

import java.util.List;
import java.util.Objects;

public record Program(SourceRange range, List<SyntaxNode> children, List<Token> tokens) implements SyntaxNode {
    public Program {
        Objects.requireNonNull(range); if (range.start() != 0) throw new IllegalArgumentException("Program must start at zero");
        children = List.copyOf(children); tokens = List.copyOf(tokens);
        for (SyntaxNode child : children) if (!range.contains(child.range())) throw new IllegalArgumentException("Child outside program");
        // Tokens must cover the source contiguously and end with a single EOF token.
        int cursor = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.range().start() != cursor || !range.contains(token.range())) throw new IllegalArgumentException("Tokens must partition the complete source");
            // Being EOF must match being last, so an EOF earlier in the list, or a final token
            // that is not EOF, fails.
            if (token.kind() == TokenKind.EOF != (i == tokens.size() - 1)) throw new IllegalArgumentException("Exactly one final EOF token required");
            cursor = token.range().end();
        }
        // An empty list skips the loop and leaves cursor at 0, so it is rejected here; tokens for
        // range 0..10 that end at 8 also fail.
        if (tokens.isEmpty() || cursor != range.end()) throw new IllegalArgumentException("Incomplete token stream");
    }
    @Override public String kind() { return "program"; }
}
