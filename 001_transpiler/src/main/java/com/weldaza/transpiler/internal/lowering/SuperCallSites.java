/*
 * Collects call nodes whose callee is a `super` expression, walking any tree through the caller's
 * `kind` and `children` functions. The walk does not descend into ordinary functions or type
 * annotation and ambient nodes. Within classes, it enters only computed member names and children
 * that are neither members nor static blocks; within object methods, it enters only computed
 * names. Calls are gathered in depth-first pre-order.
 */
package com.weldaza.transpiler.internal.lowering;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Finds super calls without crossing nested ordinary function boundaries. */
public final class SuperCallSites {
    private SuperCallSites() {}

    public static <N> List<N> collect(N root, Function<N, String> kind,
            Function<N, ? extends List<? extends N>> children) {
        List<N> calls = new ArrayList<>();
        visit(root, kind, children, calls);
        return calls;
    }

    private static <N> void visit(N node, Function<N, String> kind,
            Function<N, ? extends List<? extends N>> children, List<N> calls) {
        String type = kind.apply(node);
        List<? extends N> parts = children.apply(node);
        if (Set.of("functionDeclaration", "functionExpression", "typeAnnotation",
                "typeAssertion", "typeParameters", "typeArguments", "ambientDeclaration")
                .contains(type)) return;
        // Children such as the `extends` clause are still searched, since they are neither members
        // nor static blocks.
        if (type.equals("classDeclaration") || type.equals("classExpression")) {
            for (N child : parts) {
                String childKind = kind.apply(child);
                if (Set.of("methodDeclaration", "constructorDeclaration", "propertyDeclaration")
                        .contains(childKind)) {
                    for (N part : children.apply(child)) {
                        if (kind.apply(part).equals("computedName")) visit(part, kind, children, calls);
                    }
                } else if (!childKind.equals("staticBlock")) {
                    visit(child, kind, children, calls);
                }
            }
            return;
        }
        if (type.equals("objectMember") && parts.stream().anyMatch(
                n -> kind.apply(n).equals("functionBody"))) {
            for (N child : parts) if (kind.apply(child).equals("computedName")) visit(child, kind, children, calls);
            return;
        }
        // This assumes an arguments expression has at least one child. The call is added before
        // its children are visited, so an outer call precedes any nested one.
        if (type.equals("argumentsExpression") && kind.apply(parts.get(0)).equals("superExpression"))
            calls.add(node);
        for (N child : parts) visit(child, kind, children, calls);
    }
}
