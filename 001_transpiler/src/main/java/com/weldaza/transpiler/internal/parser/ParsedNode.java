/*
 * Immutable syntax node with a kind, source range, children and string attributes; with returns a
 * changed copy.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SourceRange;
import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record ParsedNode(String kind, SourceRange range, List<SyntaxNode> children,
                         Map<String, String> attributes)
        implements SyntaxNode {
    /**
     * Copies children and attributes into unmodifiable collections and rejects any child whose
     * range lies outside this node's range.
     */
    public ParsedNode {
        children = List.copyOf(children);
        attributes = Map.copyOf(attributes);
        for (var child : children) {
            if (!range.contains(child.range())) {
                throw new IllegalArgumentException("Child outside " + kind);
            }
        }
    }

    /**
     * A missing attribute reads as an empty string, so callers compare strings without null
     * checks.
     */
    public String attribute(String name) {
        return attributes.getOrDefault(name, "");
    }

    public ParsedNode with(String name, String value) {
        var values = new HashMap<>(attributes);
        values.put(name, value);
        return new ParsedNode(kind, range, children, values);
    }
}
