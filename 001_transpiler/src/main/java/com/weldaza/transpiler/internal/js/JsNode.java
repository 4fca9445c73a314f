/*
 * Wraps a SyntaxNode tree once into an immutable tree of JsNode. Each source node then has exactly
 * one wrapper, whose identity stays fixed for every later walk, while kind, range and attributes
 * are read through to the wrapped node.
 */
package com.weldaza.transpiler.internal.js;

import com.weldaza.transpiler.internal.parser.ParsedNode;
import com.weldaza.transpiler.syntax.SourceRange;
import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed node with its children wrapped once, so callers may key identity maps by node and
 * compare with == across walks. It holds no parent link and no text; JsProgram gives the text.
 */
public final class JsNode {
    private final SyntaxNode node;
    private final List<JsNode> children;

    /**
     * The whole subtree is wrapped eagerly and recursively, one call per level of depth.
     */
    private JsNode(SyntaxNode node) {
        this.node = node;
        List<JsNode> wrapped = new ArrayList<>(node.children().size());
        for (SyntaxNode child : node.children()) wrapped.add(new JsNode(child));
        children = List.copyOf(wrapped);
    }

    public static JsNode from(SyntaxNode root) { return new JsNode(root); }

    public String kind() { return node.kind(); }

    public SourceRange range() { return node.range(); }

    public List<JsNode> children() { return children; }

    public JsNode child(int index) { return children.get(index); }

    public boolean is(String kind) { return node.kind().equals(kind); }

    /**
     * Nodes that are not ParsedNode carry no attributes and read "".
     */
    public String attribute(String name) {
        // Every attribute of a node that is not a ParsedNode reads as "". Callers therefore
        // compare with equals or isEmpty rather than test for null.
        return node instanceof ParsedNode parsed ? parsed.attribute(name) : "";
    }
}
