/*
 * Rewrites each generator function into an ordinary function that passes a step function to a
 * shared runtime helper, and appends that helper's source once after the printed program. Printer
 * walks the tree through JavaScriptPrinter and builds a Machine whenever it meets a function
 * marked as a generator. Machine splits the body into numbered cases of a switch inside a loop,
 * cutting wherever a yield may suspend. Locals, catch bindings and temporaries become variables of
 * the outer function, so their values outlive each call of the step function. Each case either
 * sets `pc` and continues, or returns a tuple whose first number is 0 for a jump, 1 for a yield, 2
 * for a return, 3 for a throw, 4 for a delegated yield or 5 for the end of a finally block.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.syntax.Token;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Lowers generator functions to an explicit state machine. */
public final class GeneratorLowering implements LoweringPass {
    @Override public String lower(JsProgram program) { return new Printer(program).print(); }

    /**
     * Prints the program unchanged except for generator functions and for `arguments` references
     * inside them.
     */
    private static final class Printer extends JavaScriptPrinter {
        /**
         * Supplies fresh names that do not clash with the program's identifiers, and resolves
         * names to their scopes.
         */
        final ScopeAnalysis names;
        /**
         * Name of the runtime helper; it stays null until the first generator is met, and then all
         * generators share it.
         */
        String runtime;
        /**
         * Machine whose body is being compiled, or null when inside an ordinary function.
         */
        Machine active;

        Printer(JsProgram program) { super(program); names = new ScopeAnalysis(program); }
        JsProgram sourceProgram() { return program; }
        String fresh(String purpose) { return names.fresh(purpose); }

        /**
         * The output is rendered before `runtime` is checked, because rendering is what sets it.
         */
        @Override public String print() {
            String source = super.print();
            return runtime == null ? source : source + "\n" + GeneratorRuntime.source(runtime);
        }
        @Override protected String render(JsNode n) {
            if (function(n)) {
                // Clearing `active` keeps a nested ordinary function's own `arguments` untouched;
                // the finally block restores it even if compilation fails.
                Machine old = active; active = null;
                try {
                    if (n.attribute("generator").equals("true")) { if (runtime == null) runtime = fresh("generator"); return new Machine(this, n).compile(); }
                    return super.render(n);
                } finally { active = old; }
            }
            // The generator body runs inside an inner step function, so a raw `arguments` would
            // name that function's arguments. Only a reference that resolves to the generator's
            // own binding is swapped for the alias the generator saves on entry.
            if (active != null && n.is("identifier") && text(n).equals("arguments")
                    && names.scope(n).resolve("arguments") == names.scope(active.owner).resolve("arguments")) return active.arguments;
            return super.render(n);
        }
        String ordinary(JsNode n) { return render(n); }
        boolean function(JsNode n) { return n.is("functionDeclaration") || n.is("functionExpression"); }
    }

    /**
     * Compiles one generator. `states` holds one code buffer per case, `current` is the buffer
     * being filled, and `depth` counts the enclosing try statements at the point being compiled.
     */
    private static final class Machine {
        final Printer printer; final JsProgram program; final JsNode owner; final String context; final String arguments;
        final List<StringBuilder> states = new ArrayList<>(); final Set<String> variables = new LinkedHashSet<>();
        final List<String> declarations = new ArrayList<>(); final Deque<Jump> jumps = new ArrayDeque<>();
        /**
         * Keyed by catch scope and then by parameter name, giving the hoisted variable that stands
         * in for each catch binding.
         */
        final Map<ScopeAnalysis.Scope, Map<String,String>> catches = new IdentityHashMap<>();
        int current, depth;

        Machine(Printer printer, JsNode owner) { this.printer = printer; program = printer.sourceProgram(); this.owner = owner;
            context = printer.fresh("state"); arguments = printer.fresh("arguments"); current = state(); }
        /**
         * Returns the new state's index; the constructor's call makes state 0 the entry point.
         */
        int state() { states.add(new StringBuilder()); return states.size() - 1; }
        void emit(String code) { states.get(current).append(code); }
        void jump(int target) { emit(context + ".pc=" + target + ";continue;"); }
        /**
         * Temporaries are hoisted with the locals, so a value saved before a yield is still there
         * after resumption.
         */
        String temp() { String name = printer.fresh("resume"); variables.add(name); return name; }
        String text(JsNode n) { return program.text(n); }
        JsNode part(JsNode n, String kind) { for (JsNode c : n.children()) if (c.is(kind)) return c; return null; }

        /**
         * True when the subtree holds a yield that belongs to this generator; nested functions are
         * skipped because their yields suspend them instead.
         */
        boolean suspended(JsNode n) {
            if (printer.function(n)) return false;
            if (n.is("yieldExpression")) return true;
            for (JsNode c : n.children()) if (suspended(c)) return true;
            return false;
        }

        /**
         * The `printer.active` field is set for the whole compile, so `arguments` is rewritten in
         * every piece rendered here.
         */
        String compile() {
            Machine previous = printer.active; printer.active = this;
            JsNode body = part(owner, "functionBody"), params = part(owner, "parameters"), id = part(owner, "identifier");
            String name = id == null ? printer.fresh("generatorFunction") : text(id), directives = "";
            // Leading string-literal statements are the directive prologue, and they are copied to
            // the top of the outer function.
            for (JsNode s : body.children()) {
                if (!s.is("expressionStatement") || !s.child(0).is("stringLiteral")) break;
                directives += text(s) + ";";
            }
            // `collect` must run first so that hoisted names and catch renames exist before any
            // statement is emitted. The final `[2,void 0]` covers falling off the end of the body.
            collect(body); statements(body.children()); emit("return [2,void 0];");
            StringBuilder cases = new StringBuilder();
            for (int i = 0; i < states.size(); i++) cases.append("case ").append(i).append(':').append(states.get(i));
            // Hoisted function declarations go into the outer function. The step function gets the
            // state object as its only parameter, and the generator's prototype is passed along to
            // the runtime.
            String result = "function " + name + printer.ordinary(params) + "{" + directives
                    + "if(this instanceof " + name + ")throw new TypeError('Generator is not a constructor');var "
                    + arguments + "=arguments" + (variables.isEmpty() ? "" : "," + String.join(",", variables))
                    + ";" + String.join("", declarations)
                    + "return " + printer.runtime + "(this,function(" + context + "){while(true){switch("
                    + context + ".pc){" + cases + "default:return [2,void 0];}}}," + name + ".prototype);}";
            printer.active = previous; return result;
        }

        /**
         * Gathers var names, function declarations and catch parameters across the whole body
         * without entering nested functions. Each catch parameter gets a fresh variable, because
         * its block is split across cases where a JS catch scope cannot reach.
         */
        void collect(JsNode n) {
            if (printer.function(n)) { if (n.is("functionDeclaration")) declarations.add(printer.ordinary(n)); return; }
            if (n.is("variableDeclaration")) variables.add(text(n.child(0)));
            if (n.is("tryStatement")) for (JsNode c : n.children()) if (!c.is("block")) {
                String name = printer.fresh("caught"); variables.add(name);
                catches.computeIfAbsent(printer.names.scope(c), k -> new HashMap<>()).put(text(c), name);
            }
            for (JsNode c : n.children()) collect(c);
        }

        /**
         * Copies the node's source text, re-rendering each child so that catch-bound identifiers
         * become their hoisted variables and nested functions go through the printer.
         */
        String ordinary(JsNode n) {
            if (n.is("identifier")) { Map<String,String> scope = catches.get(printer.names.scope(n).resolve(text(n))); if (scope != null && scope.containsKey(text(n))) return scope.get(text(n)); }
            if (printer.function(n)) return printer.ordinary(n);
            StringBuilder out = new StringBuilder(); int cursor = n.range().start();
            for (JsNode c : n.children()) { out.append(program.source(), cursor, c.range().start()).append(ordinary(c)); cursor = c.range().end(); }
            // Leaves are handed to the printer so that the `arguments` rewrite still applies.
            if (n.children().isEmpty()) return printer.ordinary(n);
            return out.append(program.source(), cursor, n.range().end()).toString();
        }

        /**
         * Evaluates `n` now and saves it, fixing evaluation order across a later yield. For `a +
         * (yield b)`, `a` is stored in a temporary before the suspension and read after it.
         */
        String atom(JsNode n) { String value = value(n), saved = temp(); emit(saved + "=(" + value + ");"); return saved; }
        JsNode unwrap(JsNode n) { while (n.is("parenthesizedExpression")) n = n.child(0); return n; }
        /**
         * Turns an assignment target into a reference whose object and computed key are saved
         * first, so they are evaluated before the right-hand side.
         */
        String reference(JsNode n) {
            n = unwrap(n);
            if (n.is("identifier")) return ordinary(n);
            if (n.is("memberExpression")) {
                String object = atom(n.child(0)); JsNode key = n.child(1);
                return object + (key.is("propertyName") ? "." + text(key) : "[" + atom(key) + "]");
            }
            program.fail(n, "Unsupported generator assignment target"); return "";
        }

        String value(JsNode n) {
            if (!suspended(n)) return ordinary(n);
            // The yield ends the current case after pointing `pc` at a fresh resume state. Code
            // that follows continues in that state and reads the sent value from the state
            // object's `value`.
            if (n.is("yieldExpression")) {
                String yielded = n.children().isEmpty() ? "void 0" : value(n.child(0));
                int resume = state();
                // A `*` as the second significant token marks `yield*`, which emits 4 instead of
                // 1.
                boolean delegate = program.significantTokens(n).size() > 1 && program.significantTokens(n).get(1).text().equals("*");
                emit(context + ".pc=" + resume + ";return [" + (delegate ? 4 : 1) + "," + yielded + "];");
                current = resume;
                return context + ".value";
            }
            if (n.is("parenthesizedExpression")) return "(" + value(n.child(0)) + ")";
            // Branches through states so that the right operand, and any yield in it, runs only
            // when JS would evaluate it. For `a && (yield b)`, the yes state evaluates the yield
            // and the no state keeps `a` as the result.
            if (n.is("conditionalExpression") || n.is("binaryExpression") && (n.attribute("operator").equals("&&") || n.attribute("operator").equals("||"))) {
                String first = atom(n.child(0)), result = temp(); int yes = state(), no = state(), end = state();
                emit(context + ".pc=" + first + "?" + yes + ":" + no + ";continue;");
                current = yes; emit(result + "=" + (n.is("conditionalExpression") ? value(n.child(1)) : n.attribute("operator").equals("&&") ? value(n.child(1)) : first) + ";"); jump(end);
                current = no; emit(result + "=" + (n.is("conditionalExpression") ? value(n.child(2)) : n.attribute("operator").equals("||") ? value(n.child(1)) : first) + ";"); jump(end);
                current = end; return result;
            }
            if (n.is("binaryExpression")) {
                // The left operand is saved before the right one, because the right may suspend.
                String left = atom(n.child(0)), right = value(n.child(1));
                return "(" + left + " " + n.attribute("operator") + " " + right + ")";
            }
            if (n.is("assignmentExpression")) {
                String ref = reference(n.child(0)), operator = n.attribute("operator"), left = "";
                // For a compound operator, the current target value is read before the right side
                // runs. Stripping the trailing `=` turns `x += (yield)` into `x=(saved+(value))`.
                if (!operator.equals("=")) { left = temp(); emit(left + "=" + ref + ";"); }
                String right = value(n.child(1));
                return "(" + ref + "=" + (operator.equals("=") ? right : "(" + left + operator.substring(0,operator.length()-1) + "(" + right + "))") + ")";
            }
            // The callee is read and saved before the arguments are evaluated, as JS requires. A
            // method call keeps its receiver, and `apply.call` passes it as `this`.
            if (n.is("argumentsExpression") || n.is("newExpression")) {
                JsNode callee = unwrap(n.child(0)); String receiver = "void 0", callable;
                if (n.is("argumentsExpression") && callee.is("memberExpression")) {
                    receiver = atom(callee.child(0)); JsNode key = callee.child(1); callable = temp();
                    emit(callable + "=" + receiver + (key.is("propertyName") ? "." + text(key) : "[" + atom(key) + "]") + ";");
                } else callable = atom(n.child(0));
                List<String> args = new ArrayList<>();
                if (n.children().size() > 1) for (JsNode a : n.child(1).children()) args.add(atom(a));
                // `new` binds the saved arguments with a null `this` and then constructs the
                // result, so that the saved callable can take a spread argument list.
                return n.is("newExpression") ? "new (Function.prototype.bind.apply(" + callable + ",[null" + (args.isEmpty()?"":"," + String.join(",", args)) + "]))()" : "Function.prototype.apply.call(" + callable + "," + receiver + ",[" + String.join(",", args) + "])";
            }
            if (n.is("memberExpression")) return reference(n);
            // `delete` needs a property reference and not a value, so its operand goes through
            // `reference`.
            if (n.is("unaryExpression")) { String op = n.attribute("operator"); return "(" + op + " " + (op.equals("delete") ? reference(n.child(0)) : value(n.child(0))) + ")"; }
            if (n.is("updateExpression")) {
                // A leading `++` or `--` token marks the prefix form; otherwise the operator is
                // the last token.
                String ref = reference(n.child(0)); var tokens = program.significantTokens(n); String first = tokens.get(0).text();
                return first.equals("++") || first.equals("--") ? "(" + first + ref + ")" : "(" + ref + tokens.get(tokens.size()-1).text() + ")";
            }
            // Each element or property value is saved in order, and the source punctuation between
            // elements is copied verbatim. Object members that have parameters are methods and are
            // rendered unchanged.
            if (n.is("arrayLiteral") || n.is("objectLiteral")) {
                StringBuilder out = new StringBuilder(); int cursor = n.range().start();
                for (JsNode child : n.children()) {
                    String rendered;
                    if (n.is("objectLiteral")) {
                        if (part(child, "parameters") != null) rendered = ordinary(child);
                        else rendered = text(child.child(0)) + ":" + atom(child.child(1));
                    } else rendered = atom(child);
                    out.append(program.source(), cursor, child.range().start()).append(rendered); cursor = child.range().end();
                }
                return out.append(program.source(), cursor, n.range().end()).toString();
            }
            program.fail(n, "Unsupported suspended generator expression: " + n.kind()); return "";
        }

        void statements(List<JsNode> nodes) { for (JsNode n : nodes) statement(n, ""); }
        /**
         * Returns the instruction and opens a new state, so any unreachable code that follows does
         * not land after the return.
         */
        void abrupt(String operation) { emit("return " + operation + ";"); current = state(); }

        void statement(JsNode n, String label) {
            if (n.is("block") || n.is("functionBody")) { statements(n.children()); return; }
            if (n.is("functionDeclaration")) return;
            if (n.is("variableStatement")) {
                // Declarators without an initializer emit nothing, because their names are already
                // hoisted by `collect`.
                for (JsNode d : n.children()) if (d.children().size() > 1) emit(text(d.child(0)) + "=" + value(d.child(1)) + ";");
                return;
            }
            if (n.is("expressionStatement")) { emit(value(n.child(0)) + ";"); return; }
            if (n.is("returnStatement") || n.is("throwStatement")) {
                String v = n.children().isEmpty() ? "void 0" : "(" + value(n.child(0)) + ")";
                abrupt("[" + (n.is("returnStatement") ? 2 : 3) + "," + v + "]"); return;
            }
            // After both branches run, control jumps to a shared end state. The else state is
            // still created when there is no else clause, and then it only jumps to the end.
            if (n.is("ifStatement")) {
                String condition = value(n.child(0)); int yes = state(), no = state(), end = state();
                emit(context + ".pc=(" + condition + ")?" + yes + ":" + no + ";continue;");
                current = yes; statement(n.child(1), ""); jump(end); current = no;
                if (n.children().size() > 2) statement(n.child(2), "");
                jump(end); current = end; return;
            }
            // A labelled loop takes the label itself, so `continue label` can reach its update
            // step. Any other labelled statement gets a break-only entry.
            if (n.is("labelledStatement")) {
                String own = n.attribute("name"); JsNode body = n.child(0);
                if (body.is("forStatement") || body.is("whileStatement") || body.is("doStatement")) { statement(body, own); return; }
                int end = state(); jumps.push(new Jump(own, end, -1, depth)); statement(body, ""); jumps.pop(); jump(end); current = end; return;
            }
            if (n.is("breakStatement") || n.is("continueStatement")) {
                var tokens = program.significantTokens(n);
                // The label is the token after the keyword, unless that token is the statement's
                // semicolon.
                String target = tokens.size() > 1 && !tokens.get(1).text().equals(";") ? tokens.get(1).text() : "";
                boolean continuing = n.is("continueStatement");
                // `jumps` is a stack, so this scans innermost first. Unlabelled `continue` skips
                // entries whose `next` is -1, meaning switches and labelled non-loop statements,
                // and unlabelled `break` skips the labelled non-loop statements among them.
                // The emitted triple carries the target state and the try depth recorded when the
                // target was pushed.
                for (Jump j : jumps) if ((target.isEmpty() ? j.next >= 0 || j.label.isEmpty() : j.label.equals(target)) && (!continuing || j.next >= 0)) {
                    abrupt("[0," + (continuing ? j.next : j.end) + "," + j.depth + "]"); return;
                }
                program.fail(n, "Unknown generator jump target");
            }
            if (n.is("forStatement") || n.is("whileStatement") || n.is("doStatement")) { loop(n, label); return; }
            if (n.is("tryStatement")) { tryStatement(n); return; }
            if (n.is("switchStatement")) { switchStatement(n); return; }
            if (suspended(n)) program.fail(n, "Unsupported suspended generator statement: " + n.kind());
            emit(ordinary(n));
        }

        /**
         * Lowers for, while and do loops to four states: test, body, update and exit. A do loop
         * enters at the body, so its test runs only after the first pass.
         */
        void loop(JsNode n, String label) {
            JsNode body = n.child(n.children().size() - 1), init = null, test = null, update = null;
            if (n.is("doStatement")) { body = n.child(0); test = n.child(1); }
            else if (!n.is("whileStatement")) {
                // Semicolons at parenthesis depth 1 split the for header; a header that does not
                // have exactly two is treated as for-in.
                List<Token> semicolons = new ArrayList<>(); int nesting = 0;
                for (Token token : program.significantTokens(n)) {
                    if (token.text().equals("(")) nesting++;
                    else if (token.text().equals(")") && --nesting == 0) break;
                    else if (token.text().equals(";") && nesting == 1) semicolons.add(token);
                }
                if (semicolons.size() != 2) { forIn(n, label); return; }
                // Header parts are matched by position: before the first semicolon is the init,
                // before the second is the test, and the rest is the update. A missing test means
                // `true`.
                for (JsNode c : n.children()) if (c == body) continue;
                else if (c.range().end() <= semicolons.get(0).range().start()) init = c;
                else if (c.range().start() < semicolons.get(1).range().start()) test = c;
                else update = c;
            } else test = n.child(0);
            if (init != null) if (init.is("variableStatement")) statement(init, ""); else emit(value(init) + ";");
            int check = state(), run = state(), advance = state(), end = state();
            jump(n.is("doStatement") ? run : check);
            // The `continue` target is the update state and not the test, so the loop's update
            // expression still runs.
            jumps.push(new Jump(label, end, advance, depth)); current = check;
            emit(context + ".pc=(" + (test == null ? "true" : value(test)) + ")?" + run + ":" + end + ";continue;");
            current = run; statement(body, ""); jump(advance); current = advance;
            if (update != null) emit(value(update) + ";");
            jump(check); jumps.pop(); current = end;
        }

        void forIn(JsNode n, String label) {
            JsNode left = n.child(0); String object = atom(n.child(1)), keys = temp(), index = temp(), key = temp();
            // Keys are collected once up front. Each check then skips keys no longer `in` the
            // object, so properties deleted during the loop are not visited. The object is boxed
            // for `in`, which throws on a primitive such as a string whose indices are the keys.
            emit(keys + "=[];for(" + key + " in " + object + ")" + keys + ".push(" + key + ");" + index + "=0;");
            int check = state(), run = state(), end = state(); jump(check);
            current = check;
            emit("while(" + index + "<" + keys + ".length&&!(" + keys + "[" + index + "] in Object(" + object + ")))" + index + "++;"
                    + context + ".pc=" + index + "<" + keys + ".length?" + run + ":" + end + ";continue;");
            jumps.push(new Jump(label, end, check, depth)); current = run;
            // A declared loop variable is assigned through its hoisted name; any other target goes
            // through `reference`.
            emit((left.is("variableStatement") ? text(left.child(0).child(0)) : reference(left)) + "=" + keys + "[" + index + "++];");
            statement(n.child(2), ""); jump(check); jumps.pop(); current = end;
        }

        /**
         * Pushes a handler record with the catch and finally states, then compiles the protected
         * block at one deeper try depth. Normal exits from the block or the catch return a jump to
         * `end` at the outer depth.
         */
        void tryStatement(JsNode n) {
            List<JsNode> c = n.children(); boolean hasCatch = false;
            // A catch clause exists only if the `catch` keyword sits between the try block and the
            // next child.
            for (Token token : program.significantTokens(n)) if (token.range().start() >= c.get(0).range().end()
                    && token.range().end() <= c.get(1).range().start() && token.text().equals("catch")) hasCatch = true;
            // A non-block child after the try block is the catch parameter, so the handler block
            // comes one position later.
            int catchIndex = hasCatch ? (c.size() > 1 && !c.get(1).is("block") ? 2 : 1) : -1;
            JsNode binding = catchIndex == 2 ? c.get(1) : null;
            JsNode handler = hasCatch ? c.get(catchIndex) : null;
            int finallyIndex = hasCatch ? catchIndex + 1 : 1;
            JsNode fin = finallyIndex < c.size() ? c.get(finallyIndex) : null;
            int start = state(), caught = handler == null ? -1 : state(), cleanup = fin == null ? -1 : state(), end = state();
            int outer = depth;
            // The handler record is pushed before the protected block is entered, so it is in
            // place before any of the block's code runs.
            emit(context + ".handlers.push({caught:" + caught + ",cleanup:" + cleanup + ",phase:0});");
            jump(start); depth++; current = start; statement(c.get(0), ""); emit("return [0," + end + "," + outer + "];");
            // The caught value is read from the state object's `error` into the hoisted catch
            // variable.
            if (handler != null) { current = caught; if (binding != null) emit(ordinary(binding) + "=" + context + ".error;"); statement(handler, ""); emit("return [0," + end + "," + outer + "];"); }
            if (fin != null) { current = cleanup; statement(fin, ""); emit("return [5];"); }
            depth = outer; current = end;
        }

        /**
         * Compiles the case tests as a chain of states that test in source order and stop at the
         * first match. A failed match falls back to the default clause, or to the exit when there
         * is none.
         */
        void switchStatement(JsNode n) {
            String discriminant = atom(n.child(0)); int end = state();
            List<Clause> clauses = new ArrayList<>(); Clause clause = null;
            List<Token> tokens = program.significantTokens(n); int cursor = n.child(0).range().end();
            for (int i = 1; i < n.children().size(); i++) {
                JsNode child = n.child(i); boolean test = false;
                // `case` and `default` keywords are found in the tokens between the previous child
                // and this one. A child after `case` is that case's test; any other child is a
                // statement of the current clause.
                for (Token token : tokens) if (token.range().start() >= cursor && token.range().end() <= child.range().start()) {
                    if (token.text().equals("default")) clauses.add(clause = new Clause(null, state()));
                    if (token.text().equals("case")) { clauses.add(clause = new Clause(child, state())); test = true; }
                }
                if (!test) { if (clause == null) program.fail(n, "Invalid generator switch clause"); clause.body.add(child); }
                cursor = child.range().end();
            }
            // Catches a trailing `default:` that has no statements after it.
            for (Token token : tokens) if (token.range().start() >= cursor && token.text().equals("default")) clauses.add(new Clause(null, state()));
            int fallback = end;
            for (Clause c : clauses) if (c.test == null) fallback = c.entry;
            for (Clause c : clauses) if (c.test != null) { String test = value(c.test); int next = state(); emit(context + ".pc=" + discriminant + "===(" + test + ")?" + c.entry + ":" + next + ";continue;"); current = next; }
            jump(fallback); jumps.push(new Jump("", end, -1, depth));
            // Clause bodies are laid out in source order, each jumping to the next clause's entry,
            // which gives JS fall-through. For `case 1: a(); default: b(); case 2: c();`, the body
            // `b()` continues into `c()`.
            for (int i = 0; i < clauses.size(); i++) { Clause c = clauses.get(i); current = c.entry; statements(c.body); jump(i+1 < clauses.size() ? clauses.get(i+1).entry : end); }
            jumps.pop(); current = end;
        }
    }

    /**
     * One switch clause: its test is null for `default`, and `entry` is the state where its body
     * starts.
     */
    private static final class Clause { final JsNode test; final int entry; final List<JsNode> body = new ArrayList<>();
        Clause(JsNode test, int entry) { this.test = test; this.entry = entry; } }
    /**
     * Break and continue target: `end` is the break state, `next` is the continue state or -1 when
     * continue cannot target it, and `depth` is the try depth when it was pushed.
     */
    private static final class Jump { final String label; final int end, next, depth;
        Jump(String label, int end, int next, int depth) { this.label = label; this.end = end; this.next = next; this.depth = depth; } }
}
