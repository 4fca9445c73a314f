/*
 * Parses private class names written as #name and checks their use across a finished program tree.
 * parse reads a # token and then an identifier or keyword that must start exactly where the #
 * ends, and it builds a privateIdentifier node holding the name's spelling. validate walks the
 * tree depth first. At each class it collects the private names that the members declare and
 * rejects bad declarations. It then keeps a stack of the name sets of the classes that enclose the
 * current node, so each private reference, brand check or delete can be checked against every
 * enclosing class.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class PrivateNames {
    private PrivateNames() { }

    static ParsedNode parse(AbstractParseSession context) {
        int start = context.start();
        Token hash = context.expect("#");
        Token name = context.peek();
        // The range test rejects any gap between the hash and the name, so "# x" fails because the
        // identifier starts one character past the hash's end. Keywords are accepted as names.
        if (name.range().start() != hash.range().end()
                || (name.kind() != TokenKind.IDENTIFIER && name.kind() != TokenKind.KEYWORD)) {
            throw context.failure(name, "Expected an identifier immediately after #");
        }
        // The name token is consumed only after both checks pass, so a failure reports the token
        // that is still unconsumed.
        context.take();
        return context.node("privateIdentifier", start).with("name", IdentifierRules.spelling(name.text()));
    }

    static void validate(AbstractParseSession context, SyntaxNode program) {
        visit(context, program, null, new ArrayDeque<>());
    }

    private static String attribute(SyntaxNode node, String key) {
        // A node that is not a ParsedNode yields the empty string, so later equality tests against
        // "in", "get" or "delete" are simply false.
        return node instanceof ParsedNode parsed ? parsed.attribute(key) : "";
    }

    private static boolean isClass(SyntaxNode node) {
        return node.kind().equals("classDeclaration") || node.kind().equals("classExpression");
    }

    /**
     * Returns the first direct child that is a privateIdentifier, or null when no child is one;
     * null means the member has no private key.
     */
    private static SyntaxNode key(SyntaxNode member) {
        for (SyntaxNode child : member.children()) {
            if (child.kind().equals("privateIdentifier")) {
                return child;
            }
        }
        return null;
    }

    private static void visit(
            AbstractParseSession context, SyntaxNode node, SyntaxNode parent, Deque<Set<String>> environments) {
        if (isClass(node)) {
            // Maps each private name to the shape of its first declaration, or to "paired" once a
            // getter and a setter have both claimed it. "paired" never equals a get or set shape,
            // so any third declaration of that name is reported as a duplicate.
            Map<String, String> declarations = new HashMap<>();
            for (SyntaxNode member : node.children()) {
                if (!(member.kind().equals("propertyDeclaration")
                        || member.kind().equals("methodDeclaration")
                        || member.kind().equals("ambientDeclaration")
                        || member.kind().equals("overloadDeclaration"))) {
                    continue;
                }
                SyntaxNode key = key(member);
                if (key == null) {
                    continue;
                }
                String name = attribute(key, "name");
                String accessor = attribute(member, "accessor");
                if (name.equals("constructor")) {
                    throw context.failureAt(
                            key.range().start(), "#constructor is not a valid private name");
                }
                // Joins the static attribute and the accessor, so a static getter and an instance
                // getter of the same name get different shapes and cannot pair.
                String shape = attribute(member, "static") + ":" + accessor;
                String previous = declarations.get(name);
                // A getter and a setter with the same staticness may share one private name.
                if (previous != null) {
                    // Example: after get #x is recorded, a set #x with the same static attribute
                    // matches previous, so no error is thrown and the entry becomes "paired".
                    boolean complementaryGet =
                            previous.equals(attribute(member, "static") + ":get")
                                    && accessor.equals("set");
                    boolean complementarySet =
                            previous.equals(attribute(member, "static") + ":set")
                                    && accessor.equals("get");
                    if (!complementaryGet && !complementarySet) {
                        throw context.failureAt(key.range().start(), "Duplicate private name #" + name);
                    }
                }
                declarations.put(name, previous == null ? shape : "paired");
                // This runs after the duplicate test, so a duplicated ambient or overload member
                // is reported as a duplicate first.
                if (member.kind().equals("ambientDeclaration") || member.kind().equals("overloadDeclaration")) {
                    throw context.failureAt(
                            key.range().start(), "Private members require a runtime declaration");
                }
            }
            // Only member bodies get this class's names on the stack. Other children of the class
            // node see only the names of outer classes.
            for (SyntaxNode child : node.children()) {
                boolean member = child.kind().equals("propertyDeclaration")
                        || child.kind().equals("methodDeclaration")
                        || child.kind().equals("constructorDeclaration")
                        || child.kind().equals("staticBlock");
                if (member) {
                    // Every declaration was recorded by the loop above, so a member can refer to a
                    // name that is declared later in the class body.
                    environments.push(declarations.keySet());
                }
                visit(context, child, node, environments);
                if (member) {
                    environments.pop();
                }
            }
            // Returns here so that the generic child walk at the end does not visit the class's
            // children a second time.
            return;
        }
        if (node.kind().equals("privateIdentifier")) {
            // A member's own key is a declaration, not a reference, so it needs no scope check.
            // Only property and method keys reach this point, because ambient and overload keys
            // already threw.
            boolean declaration = parent != null
                    && key(parent) == node
                    && (parent.kind().equals("propertyDeclaration") || parent.kind().equals("methodDeclaration"));
            if (declaration) {
                return;
            }
            // A reference is valid only as the property side of a member access (child 1, as in
            // obj.#x) or as the left operand of an in test (as in #x in obj).
            boolean member = parent != null
                    && (parent.kind().equals("memberExpression") || parent.kind().equals("optionalMemberExpression"))
                    && parent.children().get(1) == node;
            boolean brand = parent != null
                    && parent.kind().equals("binaryExpression")
                    && attribute(parent, "operator").equals("in")
                    && parent.children().get(0) == node;
            if (!(member || brand)) {
                throw context.failureAt(node.range().start(), "Invalid private identifier position");
            }
            if (member && parent.children().get(0).kind().equals("superExpression")) {
                throw context.failureAt(node.range().start(), "super cannot access a private member");
            }
            String name = attribute(node, "name");
            // Searches the whole stack, so a name declared by any enclosing class resolves.
            // Outside every class the stack is empty and each reference fails.
            if (environments.stream().noneMatch(names -> names.contains(name))) {
                throw context.failureAt(
                        node.range().start(), "Private name #" + name + " is not declared in an enclosing class");
            }
        }
        if (node.kind().equals("unaryExpression") && attribute(node, "operator").equals("delete")) {
            SyntaxNode operand = node.children().get(0);
            // Unwraps parentheses and non-null assertions, so that delete (this.#x)! still reaches
            // the member expression and is rejected.
            while (operand.kind().equals("parenthesizedExpression") || operand.kind().equals("nonNullExpression")) {
                operand = operand.children().get(0);
            }
            if ((operand.kind().equals("memberExpression") || operand.kind().equals("optionalMemberExpression"))
                    && key(operand) != null) {
                throw context.failureAt(node.range().start(), "Private members cannot be deleted");
            }
        }
        // Private identifiers and delete operands are also descended into, so nested classes and
        // references inside them are checked with the current stack.
        for (SyntaxNode child : node.children()) {
            visit(context, child, node, environments);
        }
    }
}
