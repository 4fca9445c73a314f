/*
 * Rewrites let and const declarations into ES5 source by printing the program with a customized
 * printer. The printer's constructor records parent links and bindings, marks bindings captured by
 * functions as boxed and, in strict mode, finds bindings that can stay plain variables. Rendering
 * then replaces each reference with the binding's fresh variable or that variable's v property.
 * Cells are declared with var at the top of their owning body, switch or loop, and loops copy
 * non-constant cells per iteration. In strict mode, when any binding is not light, helper
 * functions that enforce initialization order and constness are appended after the printed
 * program.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.LexicalMode;
import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.syntax.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Lowers lexical bindings and per-iteration loop state to ES5 tracking cells. */
final class Es5LexicalLowering implements LoweringPass {
    private final LexicalMode mode;

    /**
     * Defaults to strict mode, where every binding that is not light becomes a checked cell.
     */
    Es5LexicalLowering() {
        this(LexicalMode.STRICT);
    }

    Es5LexicalLowering(LexicalMode mode) {
        this.mode = mode;
    }
    /**
     * Each call builds a new Printer, so analysis state is not carried from one program to the
     * next.
     */
    public @Override String lower(JsProgram program) { return new Printer(program, mode).print(); }

    /**
     * Record for one let or const name: cell is the fresh variable that replaces it, and
     * declaration is the whole statement rather than the declarator. boxed is set when some
     * function captures the binding, light when it can stay a plain variable; cell() combines the
     * two flags.
     */
    private static final class Binding {
        final String cell;
        final boolean constant;
        final ScopeAnalysis.Scope scope;
        final JsNode declaration;
        boolean boxed;
        boolean light;
        Binding(String cell, boolean constant, ScopeAnalysis.Scope scope, JsNode declaration) {
            this.cell = cell;
            this.constant = constant;
            this.scope = scope;
            this.declaration = declaration;
        }
    }

    private static final class Printer extends JavaScriptPrinter {
        private final boolean loose;
        private final ScopeAnalysis scopes;
        /**
         * Bindings grouped by declaring scope, compared by identity; within one scope, a later
         * declaration of the same decoded name replaces the earlier entry.
         */
        private final Map<ScopeAnalysis.Scope, Map<String, Binding>> bindings = new IdentityHashMap<>();
        /**
         * Child-to-parent links filled by index, used to find declaration owners, call sites,
         * write targets and enclosing loops.
         */
        private final Map<JsNode, JsNode> parents = new IdentityHashMap<>();
        private final String make;
        private final String init;
        private final String clone;
        /**
         * Set by loop while rendering and read by print afterwards, so it is only meaningful once
         * super.print() has run.
         */
        private boolean clones;
        Printer(JsProgram program, LexicalMode mode) {
            super(program);
            loose = mode == LexicalMode.LOOSE;
            scopes = new ScopeAnalysis(program);
            make = scopes.fresh("lexical");
            init = scopes.fresh("initialize");
            clone = scopes.fresh("iteration");
            // Order matters: index must fill parents and bindings before boxCaptures resolves
            // names, and boxed flags must be set before the light analysis, which excludes boxed
            // bindings.
            index(program.root());
            boxCaptures(program.root());
            if (!loose) analyzeLightBindings();
        }

        /**
         * Marks each binding that is referenced inside a function but declared outside it as
         * boxed; a nested function is visited both as part of its outer function and on its own.
         */
        private void boxCaptures(JsNode n) {
            if (n.is("functionExpression") || n.is("functionDeclaration")) {
                Set<Binding> values = new LinkedHashSet<>();
                capture(n, n, values);
                for (Binding b : values) b.boxed = true;
            }
            for (JsNode c : n.children()) boxCaptures(c);
        }

        /**
         * A binding is a cell object in strict mode unless it is light, and in either mode when it
         * is boxed. Example: a captured loose binding is read as cell.v, an uncaptured loose one
         * as the bare variable.
         */
        private boolean cell(Binding b) { return !loose && !b.light || b.boxed; }
        private String value(Binding b) { return b.cell + (cell(b) ? ".v" : ""); }

        // A binding is light (a plain variable) when it is never captured, declared directly in a
        // statement list, never read before its declaration and, if constant, never written.
        private void analyzeLightBindings() {
            for (Map<String, Binding> values : bindings.values()) for (Binding b : values.values()) {
                JsNode owner = parents.get(b.declaration);
                // Light status requires the statement to sit directly in a program, block or
                // function body, so a let in a for head or a switch case does not qualify.
                b.light = !b.boxed && owner != null && (owner.is("program") || owner.is("block") || owner.is("functionBody"));
            }
            checkReferences(program.root());
        }
        private void checkReferences(JsNode n) {
            // Only references are checked, meaning identifiers whose bindingName attribute is
            // empty. A use that starts before the declaring statement ends, as in let x = x, keeps
            // the cell so its dead-zone check can throw.
            if (n.is("identifier") && n.attribute("bindingName").isEmpty()) {
                Binding b = binding(n);
                if (b != null && b.light && (n.range().start() < b.declaration.range().end() || b.constant && written(n))) b.light = false;
            }
            for (JsNode c : n.children()) checkReferences(c);
        }
        /**
         * Climbs through parentheses and array or object literal wrappers, so destructuring
         * targets count as writes, while a member expression or computed name above the use means
         * a property path. Example: in [c] = arr the chain reaches the assignment whose left side
         * is the array literal, so it returns true.
         */
        private boolean written(JsNode n) {
            JsNode use = n, parent = parents.get(use);
            while (parent != null) {
                if (parent.is("memberExpression") || parent.is("computedName")) return false;
                if (parent.is("updateExpression") || parent.is("unaryExpression") && (parent.attribute("operator").equals("++") || parent.attribute("operator").equals("--"))) return true;
                if (parent.is("assignmentExpression") || parent.is("forStatement")) return parent.child(0) == use;
                if (parent.is("parenthesizedExpression") || parent.is("arrayLiteral") || parent.is("objectLiteral") || parent.is("objectMember") || parent.is("spreadElement")) { use = parent; parent = parents.get(use); continue; }
                return false;
            }
            return false;
        }

        private void index(JsNode node) {
            if (node.is("variableStatement")) {
                // Only let and const statements are indexed, judged by their first significant
                // token. A destructured declarator fails, because every binding needs a single
                // identifier name.
                String kind = program.significantTokens(node).get(0).text();
                if (!kind.equals("var")) for (JsNode declaration : node.children()) {
                    JsNode name = declaration.child(0);
                    if (!name.is("identifier")) program.fail(name, "Unlowered ES5 lexical binding");
                    ScopeAnalysis.Scope scope = scopes.scope(name);
                    // The binding stores the statement node, so the before-declaration check
                    // compares against the end of the whole statement.
                    bindings.computeIfAbsent(scope, k -> new LinkedHashMap<>())
                            .put(ScopeAnalysis.decode(text(name)), new Binding(scopes.fresh("binding"), kind.equals("const"), scope, node));
                }
            }
            // A child's parent link is stored before the recursion descends into it, so a
            // statement's parent already exists when its bindings are created.
            for (JsNode child : node.children()) { parents.put(child, node); index(child); }
        }

        public @Override String print() {
            String result = super.print();
            // Helpers are needed only in strict mode when at least one binding is a cell. Because
            // they are function declarations, hoisting makes them callable from the code printed
            // above them.
            if (bindings.isEmpty() || loose || bindings.values().stream().allMatch(values ->
                    values.values().stream().allMatch(b -> b.light))) return result;
            // make(constant) returns an object whose v accessor throws ReferenceError before
            // initialize and TypeError on a write to a constant; calling initialize a second time
            // throws.
            return result + "\nfunction " + make
                    + "(constant){var initialized=false,value;var cell={initialize:function(v){if(initialized)throw new ReferenceError("
                    + "'Binding already initialized');value=v;initialized=true;return v;}};Object.defineProperty(cell,'v',{get:function(){"
                    + "if(!initialized)throw new ReferenceError('Binding before initialization');return value;},set:function(v){if(!"
                    + "initialized)throw new ReferenceError('Binding before initialization');if(constant)throw new TypeError("
                    + "'Assignment to constant variable');value=v;}});return cell;}\nfunction " + init
                    + "(cell,value){return cell.initialize(value);}"
                    + (clones ? "\nfunction " + clone + "(cell){var copy=" + make + "(false);copy.initialize(cell.v);return copy;}" : "");
        }

        /**
         * Resolves the decoded name outward from the node's own scope, then looks it up only in
         * the resolved scope's map; null means the name is not an indexed let or const there.
         */
        private Binding binding(JsNode node) {
            String name = ScopeAnalysis.decode(text(node));
            ScopeAnalysis.Scope scope = scopes.scope(node).resolve(name);
            Map<String, Binding> values = bindings.get(scope);
            return values == null ? null : values.get(name);
        }
        private List<Binding> owned(JsNode n) {
            Map<String, Binding> values = bindings.get(scopes.scope(n));
            return values == null ? Collections.emptyList() : new ArrayList<>(values.values());
        }
        private String declarations(JsNode n) {
            List<String> values = new ArrayList<>();
            // Example: a light binding becomes A=void 0, a strict const cell B=make(true), and a
            // loose boxed binding C={v:void 0}.
            for (Binding b : owned(n)) values.add(b.cell + "=" + (!cell(b) ? "void 0" : loose ? "{v:void 0}" : make + "(" + b.constant + ")"));
            return values.isEmpty() ? "" : "var " + String.join(",", values) + ";";
        }

        protected @Override String render(JsNode n) {
            if (n.is("identifier")) {
                Binding b = binding(n);
                if (b == null) return text(n);
                JsNode parent = parents.get(n);
                if (parent != null && parent.is("unaryExpression") && parent.attribute("operator").equals("delete"))
                    program.fail(n, "ES5 delete of a lexical binding is not supported");
                JsNode call = n;
                while (parents.get(call) != null && parents.get(call).is("parenthesizedExpression")) call = parents.get(call);
                JsNode use = parents.get(call);
                // A called cell value is wrapped so the cell does not become the call's this.
                return use != null && use.is("argumentsExpression") && use.child(0) == call ? "(0," + value(b) + ")" : value(b);
            }
            if (n.is("variableStatement") && !program.significantTokens(n).get(0).text().equals("var")) {
                // When the analysis reports dynamic scoping the statement fails, since renamed
                // bindings would no longer be visible by their source names.
                if (scopes.dynamic()) program.fail(n, "ES5 lexical lowering cannot preserve direct eval or with visibility");
                List<String> values = new ArrayList<>();
                for (JsNode d : n.children()) {
                    Binding b = binding(d.child(0));
                    // Strict cells go through init, so a repeated initialization or an earlier
                    // read throws; other bindings get a plain assignment. A declarator without a
                    // value is set to void 0, which ends its dead zone. Example: let a = 1, b;
                    // becomes init(A,1),init(B,void 0); and keeps the semicolon only if the source
                    // statement had one.
                    values.add(!loose && !b.light
                            ? init + "(" + b.cell + "," + (d.children().size() > 1 ? render(d.child(1)) : "void 0") + ")"
                            : value(b) + "=" + (d.children().size() > 1 ? render(d.child(1)) : "void 0"));
                }
                return String.join(",", values) + (text(n).trim().endsWith(";") ? ";" : "");
            }
            if (n.is("program") || n.is("functionBody") || n.is("block")) return body(n);
            // A statement that now starts with "(0," would call the value of a preceding statement
            // written without a semicolon; in a statement list ";" ends that one.
            if (n.is("expressionStatement") && Set.of("program", "functionBody", "block", "switchStatement").contains(parents.get(n).kind())) {
                String statement = super.render(n);
                // The check uses the source text, so a statement that already began with a
                // parenthesis is left as it is.
                return statement.startsWith("(") && !text(n).startsWith("(") ? ";" + statement : statement;
            }
            // Bindings owned by the switch scope are declared in a new block that wraps the whole
            // statement.
            if (n.is("switchStatement") && !owned(n).isEmpty()) return "{" + declarations(n) + super.render(n) + "}";
            if (n.is("forStatement") && !owned(n).isEmpty()) return loop(n);
            if (n.is("functionExpression")) {
                Set<Binding> captures = new LinkedHashSet<>();
                capture(n, n, captures);
                String rendered = super.render(n);
                if (captures.isEmpty()) return rendered;
                List<String> cells = new ArrayList<>();
                for (Binding b : captures) if (cell(b)) cells.add(b.cell);
                // Captured cells are passed into an immediately called wrapper, so the function
                // holds the cell object that was current when it was created. This is what lets a
                // closure made in one loop iteration keep that iteration's copy after loop
                // reassigns the cell variable.
                return cells.isEmpty() ? rendered
                        : "(function(" + String.join(",", cells) + "){return " + rendered + ";})("
                        + String.join(",", cells) + ")";
            }
            if (n.is("functionDeclaration")) {
                Set<Binding> captures = new LinkedHashSet<>();
                capture(n, n, captures);
                // A declaration cannot be wrapped like an expression, so one that captures
                // bindings inside a loop within its own function body fails instead of losing
                // per-iteration copies.
                if (!captures.isEmpty()) {
                    JsNode p = parents.get(n);
                    while (p != null) {
                        if (p.is("forStatement") || p.is("whileStatement") || p.is("doStatement"))
                            program.fail(n, "ES5 function declarations capturing loop bindings require a function expression");
                        if (p.is("functionBody")) break;
                        p = parents.get(p);
                    }
                }
            }
            return super.render(n);
        }
        private void capture(JsNode owner, JsNode n, Set<Binding> captured) {
            if (n.is("identifier")) {
                Binding b = binding(n);
                if (b != null) {
                    ScopeAnalysis.Scope s = b.scope;
                    boolean local = false;
                    // The binding is local when its scope is the owner's scope or lies inside it;
                    // any other resolved binding is captured.
                    while (s != null) { if (s == scopes.scope(owner)) { local = true; break; } s = s.parent(); }
                    if (!local) captured.add(b);
                }
            }
            for (JsNode c : n.children()) capture(owner, c, captured);
        }
        private String body(JsNode n) {
            String declaration = declarations(n);
            if (declaration.isEmpty()) return super.render(n);
            // Declarations go right after the opening brace, or at the very start of a program.
            // Leading string-literal statements are skipped so a directive prologue stays first,
            // and ';' is added after them in case the last one lacked it.
            int insertion = n.is("program") ? n.range().start() : n.range().start() + 1;
            for (JsNode statement : n.children()) {
                if (!statement.is("expressionStatement") || !statement.child(0).is("stringLiteral")) break;
                insertion = statement.range().end();
            }
            StringBuilder out = new StringBuilder();
            int cursor = n.range().start();
            boolean added = false;
            for (JsNode c : n.children()) {
                if (!added && insertion <= c.range().start()) {
                    out.append(program.source(), cursor, insertion)
                            .append(insertion != n.range().start() && insertion != n.range().start() + 1 ? ";" : "").append(declaration);
                    cursor = insertion;
                    added = true;
                }
                out.append(program.source(), cursor, c.range().start()).append(render(c));
                cursor = c.range().end();
            }
            // Reached when every child is such a string statement, so the insertion point is the
            // end of the last one.
            if (!added) {
                out.append(program.source(), cursor, insertion)
                        .append(insertion != n.range().start() && insertion != n.range().start() + 1 ? ";" : "").append(declaration);
                cursor = insertion;
            }
            return out.append(program.source(), cursor, n.range().end()).toString();
        }
        private String loop(JsNode n) {
            List<Token> tokens = program.significantTokens(n);
            List<Token> semicolons = new ArrayList<>();
            int depth = 0;
            for (Token t : tokens) {
                // Braces count too, so the semicolons of a function body in the head are skipped.
                if (t.text().equals("(") || t.text().equals("{")) depth++;
                else if (t.text().equals(")") && --depth == 0) break;
                else if (t.text().equals("}")) depth--;
                else if (t.text().equals(";") && depth == 1) semicolons.add(t);
            }
            // Only a head with exactly two semicolons at parenthesis depth one is lowered; for-in
            // and for-of heads fail here.
            if (semicolons.size() != 2)
                program.fail(n, "ES5 lexical for-in bindings are not supported; use var or for-of");
            JsNode initializer = n.child(0);
            String declaration = declarations(n);
            String dummy = scopes.fresh("loopInit");
            // The let initializer becomes a var list: cells are created first, then the rendered
            // initializer runs inside a throwaway variable. Example: for (let i = 0; ...) in
            // strict mode yields var I=make(false),D=(init(I,0)).
            String start = declaration.substring(0, declaration.length() - 1) + "," + dummy + "=(" + render(initializer) + ")";
            StringBuilder copies = new StringBuilder();
            for (Binding b : owned(n)) if (!b.constant && cell(b)) {
                clones = true;
                // Each non-constant cell is replaced by a copy after initialization and again at
                // the start of each update. Closures made in one iteration therefore keep that
                // iteration's cell while the loop continues on a fresh one. Example:
                // D=(init(I,0),I=clone(I),void 0).
                copies.append(b.cell).append('=').append(loose ? "{v:" + b.cell + ".v}" : clone + "(" + b.cell + ")").append(",");
            }
            if (copies.length() > 0) start = start.substring(0, start.length() - 1) + "," + copies + "void 0)";
            int insert = semicolons.get(1).range().end();
            int cursor = n.range().start();
            StringBuilder out = new StringBuilder();
            boolean added = false;
            JsNode body = n.child(n.children().size() - 1);
            boolean update = false;
            // update is true when some child other than the body starts after the second
            // semicolon; without one, the trailing comma is dropped and the copies form the whole
            // update clause.
            for (JsNode c : n.children()) if (c != body && c.range().start() >= insert) update = true;
            if (!update && copies.length() > 0) copies.setLength(copies.length() - 1);
            for (JsNode c : n.children()) {
                // Copies are written right after the second semicolon, ahead of any existing
                // update, so i++ becomes I=clone(I),I.v++ acting on the fresh copy.
                if (!added && insert <= c.range().start()) { out.append(program.source(), cursor, insert).append(copies); cursor = insert; added = true; }
                out.append(program.source(), cursor, c.range().start()).append(c == initializer ? start : render(c));
                cursor = c.range().end();
            }
            return out.append(program.source(), cursor, n.range().end()).toString();
        }
    }
}
