/*
 * Builds a tree of Scope objects in one recursive pass in the constructor and records, for each
 * visited node, the scope it lies in, so later passes can resolve names and mint temporaries. The
 * constructor first collects every word of the source, plus decoded escaped identifiers, as taken
 * spellings, then visits the top-level statements under a root function scope. visit opens scopes
 * at functions, static blocks, namespaces, blocks, loops, switches and classes. It passes down a
 * flag telling whether a bindingName goes to the nearest function scope, as var does. It also sets
 * dynamic when it meets a with statement or a direct eval.
 */
package com.weldaza.transpiler.internal.js;

import com.weldaza.transpiler.internal.typescript.TypeOnlySyntax;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lexical scopes of a program, following the rules of RuntimeBindingAnalysis: var binds in the
 * nearest function scope, let, const, class, catch and parameters in the current one, function and
 * class declaration names in the enclosing one. Type-only subtrees bind nothing.
 */
public final class ScopeAnalysis {
    /**
     * These kinds get a function scope with its own arguments binding, except arrows;
     * object-literal methods are detected separately.
     */
    private static final Set<String> FUNCTIONS = Set.of("functionDeclaration", "functionExpression", "arrowFunction",
            "methodDeclaration", "constructorDeclaration");
    /**
     * These kinds get a block scope, where let, const and class bind but var passes through to
     * varOwner.
     */
    private static final Set<String> BLOCKS = Set.of("block", "forStatement", "switchStatement", "classDeclaration", "classExpression");
    /**
     * The pattern runs over the whole source, strings and comments included, so fresh avoids every
     * word that appears anywhere.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}_$\\u200C\\u200D]+");

    public static final class Scope {
        private final Scope parent;
        private final boolean function;
        /**
         * Insertion order, so bindings() lists names in the order visit met them.
         */
        private final Set<String> bindings = new LinkedHashSet<>();

        private Scope(Scope parent, boolean function) {
            this.parent = parent;
            this.function = function;
        }

        public Scope parent() { return parent; }

        /**
         * The nearest scope that declares the decoded name, or null when none does.
         */
        public Scope resolve(String decodedName) {
            for (Scope scope = this; scope != null; scope = scope.parent) if (scope.bindings.contains(decodedName)) return scope;
            return null;
        }

        public Set<String> bindings() { return Collections.unmodifiableSet(bindings); }

        /**
         * Climbs to the nearest function scope; the root is one, so the climb ends there at worst.
         */
        private Scope varOwner() {
            Scope scope = this;
            while (!scope.function && scope.parent != null) scope = scope.parent;
            return scope;
        }
    }

    private final JsProgram program;
    /**
     * Keyed by identity, which is reliable because each JsNode is wrapped once.
     */
    private final Map<JsNode, Scope> scopes = new IdentityHashMap<>();
    /**
     * All taken spellings. fresh adds what it returns, so two calls never give the same name.
     */
    private final Set<String> spellings = new HashSet<>();
    private final Scope root = new Scope(null, true);
    private boolean dynamic;
    /**
     * One counter is shared by all purposes, so fresh("a") then fresh("b") gives $tl$a$1 and then
     * $tl$b$2.
     */
    private int counter;

    public ScopeAnalysis(JsProgram program) {
        this.program = program;
        Matcher words = WORD.matcher(program.source());
        while (words.find()) spellings.add(words.group());
        for (Token token : program.tokens()) {
            if ((token.kind() == TokenKind.IDENTIFIER || token.kind() == TokenKind.KEYWORD) && token.text().indexOf('\\') >= 0) spellings.add(decode(token.text()));
        }
        scopes.put(program.root(), root);
        // The root node maps to the root scope. Its children start without the var flag, and a var
        // there still lands in the root through varOwner.
        for (JsNode child : program.root().children()) visit(child, root, false);
    }

    /**
     * A name that no identifier, keyword or other word of the program spells, different on every
     * call; for "value" it is "$tl$value$1", then "$tl$value$2" and so on (the mod's Rhino callback
     * adapter recognises generated callables by the "$tl$callable$" prefix).
     */
    public String fresh(String purpose) {
        // Characters other than letters, digits, _ and $ become _. For example, the purpose define
        // field gives the base $tl$define_field$.
        String base = "$tl$" + purpose.replaceAll("[^\\p{L}\\p{N}_$]", "_") + "$";
        String name;
        // The counter rises before each try, so a name the source already spells is skipped, and
        // spellings.add both tests for the name and reserves it.
        do name = base + ++counter; while (!spellings.add(name));
        return name;
    }

    /**
     * True when a with statement or a direct eval call can reach names the analysis cannot see.
     */
    public boolean dynamic() { return dynamic; }

    /**
     * The innermost scope of the node; a scope-making node gives its own.
     */
    public Scope scope(JsNode node) {
        // A node never visited, such as one in a type-only subtree, falls back to the root scope.
        Scope scope = scopes.get(node);
        return scope == null ? root : scope;
    }

    /**
     * Decodes \\uXXXX and \\u{...} escapes in identifier text; a malformed escape is kept as
     * written.
     */
    public static String decode(String raw) {
        if (raw.indexOf('\\') < 0) return raw;
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // At least two characters must follow the backslash. When the third is { the digits
            // run to the closing brace; otherwise exactly four digits are read.
            if (c == '\\' && i + 2 < raw.length() && raw.charAt(i + 1) == 'u') {
                boolean braced = raw.charAt(i + 2) == '{';
                int start = braced ? i + 3 : i + 2, end = braced ? raw.indexOf('}', start) : start + 4;
                // A missing brace or too few characters leaves cp at -1. The backslash is then
                // copied literally, and the following characters are copied one by one.
                int cp = end < 0 || end > raw.length() ? -1 : hex(raw.substring(start, end));
                if (cp >= 0) {
                    out.appendCodePoint(cp);
                    i = braced ? end : end - 1;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static int hex(String digits) {
        // At most six digits, which keeps parseInt within int, and at most 0x10FFFF, so 110000 is
        // refused.
        if (digits.isEmpty() || digits.length() > 6) return -1;
        for (int i = 0; i < digits.length(); i++) if (Character.digit(digits.charAt(i), 16) < 0) return -1;
        int cp = Integer.parseInt(digits, 16);
        return cp <= 0x10FFFF ? cp : -1;
    }

    private void visit(JsNode node, Scope scope, boolean varBinding) {
        // A type-only subtree is skipped whole, so nothing declared in it binds anywhere.
        if (TypeOnlySyntax.erased(node.kind())) return;
        if (node.is("withStatement")) dynamic = true;
        // An argumentsExpression whose first child is eval, even under parentheses, marks a direct
        // eval.
        if (node.is("argumentsExpression") && isEval(node.child(0))) dynamic = true;
        Scope enclosing = scope;
        boolean objectMethod = node.is("objectMember") && node.children().stream().anyMatch(n -> n.is("functionBody"));
        // Namespace and enum names bind in the scope they are declared in.
        if (node.is("namespaceDeclaration") || node.is("enumDeclaration")) scope.bindings.add(decode(node.attribute("name")));
        boolean declaration = node.is("classDeclaration") || node.is("functionDeclaration");
        int nameIndex = declaration ? firstNameIndex(node) : -1;
        // A class or function declaration's name goes to the scope it is declared in.
        if (nameIndex >= 0) scope.bindings.add(node.child(nameIndex).attribute("bindingName"));
        if (FUNCTIONS.contains(node.kind()) || objectMethod) {
            scope = new Scope(scope, true);
            // Arrow functions have no own arguments, so the name resolves outward.
            if (!node.is("arrowFunction")) scope.bindings.add("arguments");
        } else if (node.is("staticBlock") || node.is("namespaceDeclaration")) {
            scope = new Scope(scope, true);
        } else if (BLOCKS.contains(node.kind())) {
            scope = new Scope(scope, false);
            // A class also sees its own name inside.
            if (node.is("classDeclaration") && nameIndex >= 0) scope.bindings.add(node.child(nameIndex).attribute("bindingName"));
        }
        // Under a new scope the flag resets, so a var inside binds through that scope's own
        // varOwner.
        if (scope != enclosing) varBinding = false;
        scopes.put(node, scope);
        String binding = node.attribute("bindingName");
        // For example, in function f() { { var v; let w; } }, v climbs past the block to f's scope
        // while w stays in the block.
        if (!binding.isEmpty()) (varBinding ? scope.varOwner() : scope).bindings.add(binding);
        Scope catchScope = null;
        for (int i = 0; i < node.children().size(); i++) {
            JsNode child = node.child(i);
            // A declaration's own name and a computed method name belong to the enclosing scope.
            if (i == nameIndex) { scopes.put(child, enclosing); continue; }
            Scope childScope = scope;
            // A method's computed key is evaluated outside the method, so it sees the enclosing
            // scope.
            if ((node.is("methodDeclaration") || objectMethod) && child.is("computedName")) childScope = enclosing;
            // The discriminant is evaluated outside the switch's block scope.
            if (node.is("switchStatement") && i == 0) childScope = enclosing;
            // In a try, a child that is not a block is the catch binding. The block right after it
            // shares catchScope, and its statements are visited directly, so no second block scope
            // opens.
            if (node.is("tryStatement") && !TypeOnlySyntax.erased(child.kind())) {
                if (!child.is("block")) {
                    // The catch binding opens the scope that the catch block then shares.
                    catchScope = new Scope(scope, false);
                    visit(child, catchScope, false);
                    continue;
                } else if (catchScope != null) {
                    // The catch block maps to the catch scope itself, so scope() on the block
                    // gives the scope holding the binding.
                    scopes.put(child, catchScope);
                    for (JsNode statement : child.children()) visit(statement, catchScope, false);
                    catchScope = null;
                    continue;
                }
            }
            boolean childVar = varBinding;
            // A variableStatement whose text begins with var passes the var flag down to its
            // declarations.
            if (node.is("variableStatement")) childVar = program.source().startsWith("var", node.range().start());
            // Initializers (children after the first of a declaration), bodies, parameters and
            // default values never take the outer var flag. So in var a = function (b) {}, only a
            // goes to the var owner.
            if ((node.is("variableDeclaration") && i > 0) || node.is("functionBody") || node.is("parameters")
                    || FUNCTIONS.contains(node.kind()) || objectMethod || node.is("bindingInitializer")) childVar = false;
            visit(child, childScope, childVar);
        }
    }

    private int firstNameIndex(JsNode node) {
        // The first child with a bindingName is the declaration's own name, and -1 marks an
        // anonymous declaration.
        for (int i = 0; i < node.children().size(); i++) if (!node.child(i).attribute("bindingName").isEmpty()) return i;
        return -1;
    }

    private boolean isEval(JsNode node) {
        while (node.is("parenthesizedExpression") && !node.children().isEmpty()) node = node.child(0);
        // The name is compared after decoding, so an escaped spelling of eval counts too.
        return node.is("identifier") && decode(program.text(node)).equals("eval");
    }
}
