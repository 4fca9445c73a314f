/*
 * Immutable tree node that holds a non-blank kind, a source range and a copied child list.
 */
package com.weldaza.transpiler.syntax;

import java.util.List;
import java.util.Objects;

public record BranchNode(String kind, SourceRange range, List<SyntaxNode> children) implements SyntaxNode {
    public BranchNode {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(range);
        if (kind.isBlank()) throw new IllegalArgumentException("Node kind must not be blank");
        children = List.copyOf(children);
        for (SyntaxNode child : children) {
            // Each child's range must fit inside this node's range; an equal range passes, so a
            // child spanning the whole parent is allowed.
            if (!range.contains(child.range())) throw new IllegalArgumentException("Child outside parent source range");
        }
    }
}
