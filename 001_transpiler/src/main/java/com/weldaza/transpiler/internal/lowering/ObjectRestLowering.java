/*
 * Rewrites JavaScript destructuring that uses object rest, and array patterns that contain one,
 * into plain destructuring fed through a generated helper function. That helper is appended after
 * the printed program only when some rewrite asked for it. The Printer walks the tree through
 * render and turns each rest-bearing target into a Pattern: the target text, with each object rest
 * replaced by a computed-key read, plus a plan literal telling the helper where nested rests sit.
 * At run time the helper returns a Proxy that records every key read and builds the rest object
 * when its symbol key is read; array plans get an iterator wrapper instead. Functions with rest
 * parameters get fresh parameter names and a let prelude. Generators are also moved into an inner
 * function*, so their arguments and super uses are redirected through GeneratorContext.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.syntax.Token;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Lowers object- and array-rest destructuring through a self-contained helper. */
public final class ObjectRestLowering implements LoweringPass {

    /**
     * Each call builds a fresh Printer, so the helper name, the flags and the scope analysis all
     * belong to one program.
     */
    @Override public String lower(JsProgram program) { return new Printer(program).print(); }

    /**
     * source is the rewritten target text. plan is a JavaScript literal read by the helper: "null"
     * for a target with no rest, ['o',[child plans]] for objects, and ['a',[child plans],tail] for
     * arrays, where tail is the slot collected into an array, or -1.
     */
    private record Pattern(String source, String plan) {}

    private static final class Printer extends JavaScriptPrinter {
        private final ScopeAnalysis scopes;
        /**
         * Fresh helper name, null until the first rewrite needs it; print appends the definition
         * only when it is set.
         */
        private String helper;
        /**
         * These flags are set while rendering and read by definition afterwards, so the iterator
         * adapter and the source lookup are emitted only when some pattern needed them.
         */
        private boolean arrayAdapter;
        private boolean recoverSource;
        /**
         * Non-null only while the body of a rewritten generator is rendered; nested non-arrow
         * functions and classes clear it.
         */
        private GeneratorContext generatorContext;

        /**
         * Holds fresh names for the generator's captured arguments and for the arrow functions
         * that read and write super, which the inner function* cannot reach itself.
         */
        private final class GeneratorContext {
            final String arguments = scopes.fresh("arguments");

            final String get = scopes.fresh("superGet");

            final String set = scopes.fresh("superSet");

            final List<String> temps = new ArrayList<>();

            /**
             * reads and writes decide whether the superGet and superSet arrows are emitted.
             */
            boolean reads;

            boolean writes;

            /**
             * Each temp is later declared with var at the top of the inner generator body.
             */
            String temp() {
                String name = scopes.fresh("reference");
                temps.add(name);
                return name;
            }
        }

        Printer(JsProgram program) { super(program); this.scopes = new ScopeAnalysis(program); }

        private String helper() {
            // Under direct eval or with, a fresh top-level name cannot be kept visible to the
            // rewritten code, so the pass fails on the program root.
            if (scopes.dynamic()) program.fail(program.root(), "Object rest lowering with direct eval or with cannot preserve helper visibility");
            if (helper == null) helper = scopes.fresh("destructure");
            return helper;
        }

        /**
         * Only binding targets are searched: initializers hold defaults, and for a nested target =
         * default only the left side is searched, so a spread inside a default value does not
         * trigger a rewrite.
         */
        private boolean hasRest(JsNode node) {
            if (node.is("restBinding") || node.is("objectMember") && node.attribute("spread").equals("true")) return true;
            if (node.is("bindingInitializer") || node.is("parameterInitializer")) return false;
            if (node.is("assignmentExpression") && node.attribute("operator").equals("=")) return hasRest(node.child(0));
            return node.children().stream().anyMatch(this::hasRest);
        }

        /**
         * The helper is a function declaration, so appending it after the program still makes it
         * callable from code that runs earlier.
         */
        @Override public String print() {
            String result = super.print();
            return helper == null ? result : result + "\n" + definition();
        }

        @Override protected String render(JsNode node) {
            // Non-arrow functions and classes have their own arguments and super, so the generator
            // context is suspended while they render; arrows inherit both and keep it.
            if (generatorContext != null && (isFunction(node) && !node.is("arrowFunction") || node.is("classDeclaration") || node.is("classExpression"))) {
                GeneratorContext previous = generatorContext;
                generatorContext = null;
                try {
                    return render(node);
                } finally {
                    generatorContext = previous;
                }
            }
            if (generatorContext != null) {
                String replacement = generatorReference(node);
                if (replacement != null) return replacement;
            }
            // A declaration with an initializer becomes target=helper(init,plan); one without an
            // initializer is left to the later branches.
            if (node.is("variableDeclaration") && hasRest(node.child(0)) && node.children().size() > 1) {
                Pattern pattern = pattern(node.child(0));
                return pattern.source() + "=" + wrap(render(node.child(1)), pattern.plan());
            }
            // The assignment's value would otherwise be the helper result, so an outer
            // one-argument helper call maps it back to the original right side, which is why
            // recoverSource is set. Example: ({a,...r}=o) prints as
            // helper(({a:a,[helper.key]:r}=helper(o,['o',[null]]))) and evaluates to o.
            if (node.is("assignmentExpression") && node.attribute("operator").equals("=") && hasRest(node.child(0))) {
                recoverSource = true;
                Pattern pattern = pattern(node.child(0));
                return helper() + "((" + pattern.source() + "=" + wrap(render(node.child(1)), pattern.plan()) + "))";
            }
            if (node.is("forStatement") && !node.children().isEmpty()) {
                JsNode head = node.child(0);
                // This case is a declaration head whose single declarator has no initializer, as
                // in for (const {...r} of list). The loop variable becomes a fresh temp, and the
                // pattern is bound inside a new block around the body, keeping the original
                // keyword.
                if (head.is("variableStatement") && head.children().size() == 1 && head.child(0).children().size() == 1 && hasRest(head.child(0).child(0))) {
                    JsNode binding = head.child(0).child(0);
                    JsNode body = node.child(node.children().size() - 1);
                    Pattern pattern = pattern(binding);
                    String temp = scopes.fresh("iteration");
                    // The first significant token of the head is its var, let or const keyword.
                    String modifier = program.significantTokens(head).get(0).text();
                    String prefix = modifier + " " + pattern.source() + "=" + wrap(temp, pattern.plan()) + ";";
                    return children(node, n -> n == head ? modifier + " " + temp : n == body ? "{" + prefix + render(n) + "}" : render(n));
                }
                if (!head.is("variableStatement") && hasRest(head) && !node.attribute("operator").isEmpty()) {
                    JsNode body = node.child(2);
                    Pattern pattern = pattern(head);
                    String temp = scopes.fresh("iteration");
                    // Only for-in and for-of heads (target, iterable, body) are rewritten; a
                    // classic loop with init, test and body has three children too. The pattern
                    // is assigned in the body from a const temp.
                    return children(node, n -> n == head ? "const " + temp : n == body
                            ? "{(" + pattern.source() + "=" + wrap(temp, pattern.plan()) + ");" + render(n) + "}" : render(n));
                }
            }
            if (node.is("tryStatement")) {
                List<JsNode> parts = node.children();
                // Only children that have a following child are scanned, so a binding always has a
                // body after it. The caught value is bound to a temp and destructured with let at
                // the top of that block.
                for (int i = 1; i + 1 < parts.size(); i++) {
                    if ((parts.get(i).is("objectBinding") || parts.get(i).is("arrayBinding")) && hasRest(parts.get(i))) {
                        JsNode binding = parts.get(i);
                        JsNode body = parts.get(i + 1);
                        Pattern pattern = pattern(binding);
                        String temp = scopes.fresh("caught");
                        return children(node, n -> n == binding ? temp : n == body
                                ? "{let " + pattern.source() + "=" + wrap(temp, pattern.plan()) + ";" + render(n) + "}" : render(n));
                    }
                }
            }
            // Functions go to function, which rewrites only those whose parameters contain a rest
            // pattern.
            if (isFunction(node)) return function(node);
            return super.render(node);
        }

        /**
         * Object members count as functions when they carry a parameter list, as method-style
         * members do.
         */
        private boolean isFunction(JsNode node) {
            return Set.of("functionDeclaration", "functionExpression", "arrowFunction",
                    "methodDeclaration", "constructorDeclaration").contains(node.kind())
                    || node.is("objectMember") && node.children().stream().anyMatch(n -> n.is("parameters"));
        }

        /**
         * Every parameter is replaced, not just the rest-bearing ones, so the prelude binds them
         * all left to right and later defaults see earlier bindings.
         */
        private String function(JsNode node) {
            JsNode parameters = node.children().stream().filter(n -> n.is("parameters")).findFirst().orElse(null);
            if (parameters == null || parameters.children().stream().noneMatch(p -> hasRest(p.child(0)))) return super.render(node);
            JsNode body = node.child(node.children().size() - 1);
            StringBuilder prelude = new StringBuilder();
            List<String> incoming = new ArrayList<>();
            for (JsNode parameter : parameters.children()) {
                JsNode binding = parameter.child(0);
                Pattern pattern = pattern(binding);
                String argument = scopes.fresh("argument");
                JsNode defaultValue = parameter.children().stream().filter(n -> n.is("parameterInitializer")).findFirst().orElse(null);
                // A defaulted parameter keeps =void 0 so the function's length still stops at the
                // first default, and the real default is applied in the prelude. Example: for
                // fresh names a and b, ({...o}, n = 1) becomes (a,b=void 0) with let n=(b===void
                // 0?1:b).
                incoming.add((parameter.attribute("rest").equals("true") ? "..." : "") + argument + (defaultValue == null ? "" : "=void 0"));
                String value = defaultValue == null ? argument : "(" + argument + "===void 0?" + render(defaultValue) + ":" + argument + ")";
                prelude.append("let ").append(pattern.source()).append('=')
                        .append(wrap(value, pattern.plan())).append(';');
            }
            boolean generator = node.attribute("generator").equals("true");
            // A generator body must be rendered with the generator context active, so its
            // rendering waits until the context exists.
            String renderedBody = generator ? "" : render(body);
            // Parameter names that a body var redeclares would clash with the prelude's let, so
            // they are handed to a nested scope as copies. Vars inside nested functions and
            // classes are not collected.
            Set<String> parameterNames = new LinkedHashSet<>();
            for (JsNode parameter : parameters.children()) bindingNames(parameter.child(0), parameterNames);
            Set<String> bodyVars = new LinkedHashSet<>();
            bodyVariables(body, bodyVars);
            bodyVars.retainAll(parameterNames);
            String copies = String.join(",", bodyVars);
            String newBody;
            // A generator cannot be an arrow, so the body moves into a function* applied with the
            // outer this and arguments. Its arguments and super uses are rewritten to the captured
            // values, which are bound in the outer function.
            if (generator) {
                GeneratorContext context = new GeneratorContext();
                GeneratorContext previous = generatorContext;
                generatorContext = context;
                String generatorBody;
                try {
                    generatorBody = render(body);
                } finally {
                    generatorContext = previous;
                }
                String captured = scopes.fresh("parameters");
                StringBuilder setup = new StringBuilder();
                for (String name : bodyVars) setup.append("var ").append(name).append('=').append(captured).append('.').append(name).append(';');
                if (!context.temps.isEmpty()) setup.append("var ").append(String.join(",", context.temps)).append(';');
                // Drops the body's opening brace so the var setup lands inside the same block.
                generatorBody = "{" + setup + generatorBody.substring(1);
                String superBindings = (context.reads ? "const " + context.get + "=key=>super[key];" : "")
                        + (context.writes ? "const " + context.set + "=(key,value)=>super[key]=value;" : "");
                // The outer function is no longer a generator, so the explicit new.target check
                // makes calling it with new throw, as calling a generator with new does.
                newBody = "{if(new.target)throw new TypeError('Generator is not a constructor');" + prelude + superBindings
                        + "const " + captured + "={" + copies + "}," + context.arguments + "=arguments;return (function*()" + generatorBody + ").apply(this,arguments);}";
            } else if (body.is("functionBody")) {
                // A block body runs inside an arrow that takes the copies as parameters. A var
                // redeclaring a parameter then belongs to the arrow and starts with the
                // parameter's value, while this, arguments and super stay the outer function's.
                // With no copies this is (()=>{...})().
                newBody = "{" + prelude + "return ((" + copies + ")=>" + renderedBody + ")(" + copies + ");}";
            } else {
                // An expression body holds no var, so the expression is simply returned after the
                // prelude.
                newBody = "{" + prelude + "return " + renderedBody + ";}";
            }
            String result = children(node, n -> n == parameters ? "(" + String.join(",", incoming) + ")"
                    : n == body ? newBody : render(n));
            // The outer function must not be a generator, so the star before the parameter list is
            // cut from the result at its offset from the node's source start.
            if (generator) {
                Token star = program.significantTokens(node).stream()
                        .filter(t -> t.text().equals("*") && t.range().start() < parameters.range().start())
                        .findFirst().orElseThrow();
                int offset = star.range().start() - node.range().start();
                result = result.substring(0, offset) + result.substring(offset + 1);
            }
            return result;
        }

        /**
         * Looks through parentheses and returns the super member expression, or null.
         */
        private JsNode superMember(JsNode node) {
            while (node.is("parenthesizedExpression")) node = node.child(0);
            return node.is("memberExpression") && node.child(0).is("superExpression") ? node : null;
        }

        /**
         * Dot keys become quoted strings and computed keys are rendered as expressions, so both
         * forms can be passed to the get and set arrows.
         */
        private String superKey(JsNode member) {
            return member.child(1).is("propertyName")
                    ? quote(ScopeAnalysis.decode(text(member.child(1))))
                    : render(member.child(1));
        }

        private String generatorReference(JsNode node) {
            GeneratorContext context = generatorContext;
            // Only uses of arguments are redirected; a node that declares the name as a binding is
            // not.
            if (node.is("identifier") && ScopeAnalysis.decode(text(node)).equals("arguments")
                    && node.attribute("bindingName").isEmpty()) return context.arguments;
            // Shorthand {arguments} needs an explicit key once its value is renamed.
            if (node.is("objectMember") && node.children().size() == 1 && text(node.child(0)).equals("arguments")) {
                return "arguments:" + context.arguments;
            }
            // A super method call must keep its receiver, so the method is fetched through the get
            // arrow and invoked with Reflect.apply and this. Inside the inner generator, this is
            // the outer function's this, because apply passed it.
            if ((node.is("argumentsExpression") || node.is("optionalMemberExpression") && node.child(1).is("arguments"))
                    && superMember(node.child(0)) != null) {
                context.reads = true;
                String key = superKey(superMember(node.child(0)));
                String args = render(node.child(1));
                // The rendered argument list has its parentheses replaced by brackets to form the
                // array that Reflect.apply takes.
                String arguments = "[" + args.substring(1, args.length() - 1) + "]";
                String read = context.get + "(" + key + ")";
                // The method is stored in a temp so it is read once, and the call is skipped when
                // it is null or undefined.
                if (node.is("optionalMemberExpression")) {
                    String value = context.temp();
                    return "(" + value + "=" + read + "," + value + "===null||" + value
                            + "===void 0?void 0:Reflect.apply(" + value + ",this," + arguments + "))";
                }
                return "Reflect.apply(" + read + ",this," + arguments + ")";
            }
            // Compound forms cache the key in a temp so a computed key is evaluated once, then
            // read the old value before writing. The logical forms write only when
            // short-circuiting allows.
            if (node.is("assignmentExpression") && superMember(node.child(0)) != null) {
                String key = superKey(superMember(node.child(0)));
                String right = render(node.child(1));
                String operator = node.attribute("operator");
                context.writes = true;
                if (operator.equals("=")) return context.set + "(" + key + "," + right + ")";
                context.reads = true;
                String cached = context.temp();
                String value = context.temp();
                String prefix = cached + "=" + key + "," + value + "=" + context.get + "(" + cached + "),";
                String write = context.set + "(" + cached + "," + right + ")";
                String action = switch (operator) {
                    case "??=" -> value + "===null||" + value + "===void 0?" + write + ":" + value;
                    case "&&=" -> value + "&&" + write;
                    case "||=" -> value + "||" + write;
                    // Arithmetic and bitwise forms drop the trailing = to get the binary operator:
                    // **= gives **, and >>>= gives >>>.
                    default -> context.set + "(" + cached + ",(" + value
                            + operator.substring(0, operator.length() - 1) + "(" + right + ")))";
                };
                return "(" + prefix + action + ")";
            }
            // Prefix and postfix updates use three temps: the key, the value being stepped, and
            // the result. The result is the old value for postfix and the new one for prefix.
            if (node.is("unaryExpression") && Set.of("++", "--").contains(node.attribute("operator"))
                    && superMember(node.child(0)) != null || node.is("updateExpression")
                    && superMember(node.child(0)) != null) {
                context.reads = true;
                context.writes = true;
                String key = context.temp();
                String value = context.temp();
                String result = context.temp();
                // For the postfix form the operator is the last two characters of its text.
                String op = node.is("updateExpression") ? text(node).substring(text(node).length() - 2) : node.attribute("operator");
                return "(" + key + "=" + superKey(superMember(node.child(0))) + "," + value + "=" + context.get + "(" + key + "),"
                        + result + "=" + (node.is("updateExpression") ? value + op : op + value) + "," + context.set + "(" + key + "," + value
                        + ")," + result + ")";
            }
            // Any other super member use is a plain read through the get arrow.
            if (superMember(node) != null) {
                context.reads = true;
                return context.get + "(" + superKey(superMember(node)) + ")";
            }
            return null;
        }

        /**
         * Initializers are skipped because they hold expressions, not declared names.
         */
        private void bindingNames(JsNode node, Set<String> result) {
            if (!node.attribute("bindingName").isEmpty()) result.add(node.attribute("bindingName"));
            if (node.is("bindingInitializer")) return;
            for (JsNode child : node.children()) bindingNames(child, result);
        }

        /**
         * Collects names declared with var in this function's own scope, since nested functions
         * and classes have their own scopes.
         */
        private void bodyVariables(JsNode node, Set<String> result) {
            if (isFunction(node) || node.is("classExpression") || node.is("classDeclaration")) return;
            if (node.is("variableStatement") && program.significantTokens(node).get(0).text().equals("var")) {
                for (JsNode declaration : node.children()) bindingNames(declaration.child(0), result);
            }
            for (JsNode child : node.children()) bodyVariables(child, result);
        }

        /**
         * A plan of "null" means there is no rest below, so the expression is used unchanged
         * without a helper call.
         */
        private String wrap(String expression, String plan) {
            return plan.equals("null") ? expression : helper() + "(" + expression + "," + plan + ")";
        }

        /**
         * Builds the rewritten target and its plan together. Child plans are listed in the order
         * in which the helper will see property reads or iterator steps.
         */
        private Pattern pattern(JsNode node) {
            if (node.is("parenthesizedExpression")) {
                return pattern(node.child(0));
            }
            if (!hasRest(node)) return new Pattern(render(node), "null");
            if (node.is("objectBinding") || node.is("objectLiteral")) {
                List<String> members = new ArrayList<>();
                List<String> plans = new ArrayList<>();
                for (JsNode member : node.children()) {
                    // The rest member becomes a computed key equal to helper.key. Rest comes last,
                    // so every other key has already been read and excluded when the proxy sees
                    // the symbol. It adds no plan entry, because the symbol read does not advance
                    // the index.
                    if (member.is("restBinding") || member.attribute("spread").equals("true")) {
                        members.add("[" + helper() + ".key]:" + render(member.child(0)));
                        continue;
                    }
                    JsNode key = member.child(0);
                    JsNode target = key;
                    JsNode defaultValue = null;
                    if (member.children().size() > 1) {
                        // Members take the shapes key, key with a shorthand default, key with a
                        // target, or key, target and default.
                        if (member.child(1).is("bindingInitializer") || member.attribute("shorthandDefault").equals("true")) {
                            defaultValue = member.child(1);
                        } else {
                            target = member.child(1);
                        }
                    }
                    if (member.children().size() > 2) defaultValue = member.child(2);
                    // In assignment patterns the default arrives as target = value.
                    if (target.is("assignmentExpression") && target.attribute("operator").equals("=")) {
                        defaultValue = target.child(1);
                        target = target.child(0);
                    }
                    // The default is wrapped with the nested plan too, because the helper passes
                    // undefined through unwrapped, so a default object still needs its own rest
                    // handling.
                    Pattern nested = pattern(target);
                    plans.add(nested.plan());
                    members.add(render(key) + ":" + nested.source()
                            + (defaultValue == null ? "" : "=" + wrap(render(defaultValue), nested.plan())));
                }
                // Example: {a,...r} gives {a:a,[helper.key]:r} with plan ['o',[null]].
                return new Pattern("{" + String.join(",", members) + "}", "['o',[" + String.join(",", plans) + "]]");
            }
            if (node.is("arrayBinding") || node.is("arrayLiteral")) {
                arrayAdapter = true;
                List<String> elements = new ArrayList<>();
                List<String> plans = new ArrayList<>();
                // Index of the rest element whose own pattern needs the helper, or -1 when there
                // is none.
                int tail = -1;
                for (JsNode element : node.children()) {
                    if (element.is("bindingElision")) { elements.add(""); plans.add("null"); continue; }
                    // Array literals used as targets carry no elision nodes, so holes are counted
                    // from the commas between the previous element, or the bracket, and this one,
                    // less one separator. Example: for [a,,b], two commas precede b, giving one
                    // hole.
                    if (node.is("arrayLiteral")) {
                        long commas = program.tokens().stream()
                                .filter(t -> t.text().equals(",") && t.range().start() >= previousEnd(node, element)
                                        && t.range().end() <= element.range().start()).count();
                        int holes = (int) commas - (elements.isEmpty() ? 0 : 1);
                        for (int i = 0; i < holes; i++) { elements.add(""); plans.add("null"); }
                    }
                    boolean rest = element.attribute("rest").equals("true") || element.is("spreadElement");
                    JsNode target = element.is("bindingElement") || element.is("spreadElement") ? element.child(0) : element;
                    JsNode defaultValue = element.is("bindingElement") && element.children().size() > 1 ? element.child(1) : null;
                    if (target.is("assignmentExpression") && target.attribute("operator").equals("=")) {
                        defaultValue = target.child(1);
                        target = target.child(0);
                    }
                    Pattern nested = pattern(target);
                    // A rest whose pattern has a rest of its own cannot be spread directly, so it
                    // becomes an ordinary element at slot tail. At that slot the adapter hands it
                    // all remaining items as one array.
                    if (rest && !nested.plan().equals("null")) { tail = elements.size(); rest = false; }
                    elements.add((rest ? "..." : "") + nested.source()
                            + (defaultValue == null ? "" : "=" + wrap(render(defaultValue), nested.plan())));
                    plans.add(nested.plan());
                }
                // A trailing binding elision needs one more empty entry so the joined text keeps
                // the hole.
                if (!node.children().isEmpty() && node.child(node.children().size() - 1).is("bindingElision")) elements.add("");
                if (node.is("arrayLiteral") && !node.children().isEmpty()) {
                    int end = node.child(node.children().size() - 1).range().end();
                    long trailing = program.tokens().stream()
                            .filter(t -> t.text().equals(",") && t.range().start() >= end && t.range().end() < node.range().end())
                            .count();
                    // One trailing comma is not a hole, but more than one are. Example: [a,,] has
                    // two commas after a, which add two empty entries so the text prints as [a,,].
                    if (trailing > 1) {
                        for (int i = 0; i < trailing; i++) { elements.add(""); plans.add("null"); }
                    }
                }
                return new Pattern("[" + String.join(",", elements) + "]",
                        "['a',[" + String.join(",", plans) + "]," + tail + "]");
            }
            return new Pattern(render(node), "null");
        }

        /**
         * The comma search starts just past the opening bracket for the first element, and
         * otherwise at the previous element's end.
         */
        private int previousEnd(JsNode array, JsNode element) {
            int index = array.children().indexOf(element);
            return index == 0 ? array.range().start() + 1 : array.child(index - 1).range().end();
        }


        /**
         * With one argument, when recoverSource is set, the helper returns the source stored for a
         * result. Object plans get a Proxy whose get excludes each key read and wraps the value by
         * the next child plan; the symbol key yields the remaining own enumerable properties.
         * Array plans get an iterable that wraps each step's value by its slot plan and drains the
         * source into an array at the tail slot. Its return getter gives undefined once the tail
         * has drained the source.
         */
        private String definition() {
            return "function " + helper + "(source,plan){\n"
                    + (recoverSource ? "if(arguments.length===1)return " + helper + ".sources.get(source);\n" : "")
                    + "if(source===null||source===void 0)throw new TypeError('Cannot destructure null or undefined');\n"
                    + "if(!" + helper + ".key){" + helper + ".key=Symbol();" + (recoverSource ? helper + ".sources=new WeakMap();" : "") + "}\n"
                    + "var object=Object(source),index=0,excluded=[],result;\n"
                    + "function nested(value,child){return !child||value===void 0?value:" + helper + "(value,child);}\n"
                    + (arrayAdapter ? "if(plan[0]==='o')" : "")
                    + "result=new Proxy({}, {get:function(unused,key){\nif(key===" + helper
                    + ".key){var rest={};Reflect.ownKeys(object).forEach(function(k){if(excluded.indexOf(k)<0&&Object.prototype.propertyIsEnumerable.call(object,k))Object.defineProperty(rest,k,{value:object[k],writable:true,enumerable:true,configurable:true});});return rest;}\n"
                    + "excluded.push(key);return nested(Reflect.get(object,key,source),plan[1][index++]);}});\n"
                    + (arrayAdapter ? "else result={[Symbol.iterator]:function(){var iterator=source[Symbol.iterator](),next=iterator.next,finished=false;return {next:function(){var slot=index++;if(slot===plan[2]){var tail=[];while(true){var item=Reflect.apply(next,iterator,[]);if(Object(item)!==item)throw new TypeError('Iterator result is not an object');if(item.done){finished=true;break;}tail.push(item.value);}return {done:false,value:nested(tail,plan[1][slot])};}var step=Reflect.apply(next,iterator,[]);if(Object(step)!==step)throw new TypeError('Iterator result is not an object');return new Proxy({},{get:function(target,key){var value=Reflect.get(step,key,step);return key==='value'?nested(value,plan[1][slot]):value;}});},get return(){if(finished)return void 0;var close=iterator.return;return close==null?void 0:function(){return Reflect.apply(close,iterator,[]);};}};}};\n" : "")
                    + (recoverSource ? helper + ".sources.set(result,source);" : "")
                    + "return result;\n}";
        }
    }
}
