/*
 * A read-only tree node with kind, source range and children, plus a pre-order walk that a visitor
 * can prune by returning false.
 */
package com.weldaza.transpiler.syntax;

import java.util.List;

public interface SyntaxNode {
    String kind();
    SourceRange range();
    List<SyntaxNode> children();

    /**
     * Pre-order: this node first, then its children in order, but only when the visitor returned
     * true for this node.
     */
    default void walk(SyntaxVisitor visitor) {
        if (visitor.visit(this)) for (SyntaxNode child : children()) child.walk(visitor);
    }
}
