/*
 * Callback applied to syntax nodes, returning a boolean for each one.
 */
package com.weldaza.transpiler.syntax;

@FunctionalInterface
public interface SyntaxVisitor {
    boolean visit(SyntaxNode node);
}
