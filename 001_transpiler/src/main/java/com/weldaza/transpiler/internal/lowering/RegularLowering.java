/*
 * Rewrites a parsed JavaScript program into text without newer syntax. The rewrites cover optional
 * chains, `??`, `**`, logical assignment, object spread, numeric separators, trailing commas,
 * optional catch bindings and `export * as` re-exports. `lower` prints the whole program through
 * the nested printer, which overrides `render` per node kind and otherwise defers to the inherited
 * printer. `optionalChains` runs the same printer with only the optional-chain, optional `delete`,
 * tagged-template and leading-semicolon rewrites active. Temporaries come from the inherited scope
 * tracker, and in ES5 mode an exponentiation helper is named on first use and appended after the
 * source.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.internal.emit.ScopedJavaScriptPrinter;
import com.weldaza.transpiler.internal.js.ExpressionReference;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RegularLowering implements LoweringPass {

    /**
     * Selects `Function.prototype.apply.call(` instead of `Reflect.apply(` for calls that pass an
     * explicit receiver, and a generated helper instead of `Math.pow` for `**`.
     */
    private final boolean es5;

    /**
     * Defaults to non-ES5 output, so `**` becomes `Math.pow` and receiver-preserving calls use
     * `Reflect.apply`.
     */
    public RegularLowering() {
        this(false);
    }

    public RegularLowering(boolean es5) {
        this.es5 = es5;
    }

    @Override
    public String lower(JsProgram program) {
        return new Printer(program, es5).print();
    }

    /**
     * Lowers optional chains, optional `delete` and the statement-start semicolon guard, but
     * leaves all other syntax as written; ES5 mode is off, so calls use `Reflect.apply`.
     */
    static String optionalChains(JsProgram program) {
        return new Printer(program, false, true).print();
    }

    private static final class Printer extends ScopedJavaScriptPrinter {
        /**
         * Prefix of a call with an explicit this value; callers append `fn,thisArg,[args])`, so
         * text such as `Reflect.apply(m,r,[x])` results.
         */
        private final String apply;
        private final boolean es5;
        /**
         * Name of the exponentiation helper; it stays null until the first `**` is lowered in ES5
         * mode, and `print` appends the helper only when it is set.
         */
        private String power;
        private final boolean optionalOnly;
        /**
         * Holds the direct children of statement-list nodes, compared by identity, so only
         * expression statements that sit directly in a list get the leading `;` guard.
         */
        private final Set<JsNode> listed = Collections.newSetFromMap(new IdentityHashMap<>());

        Printer(JsProgram program, boolean es5) {
            this(program, es5, false);
        }

        Printer(JsProgram program, boolean es5, boolean optionalOnly) {
            super(program);
            this.optionalOnly = optionalOnly;
            this.es5 = es5;
            apply = es5 ? "Function.prototype.apply.call(" : "Reflect.apply(";
        }

        @Override
        public String print() {
            String result = super.print();
            // `super.print` must run first, because rendering is what names the helper. The
            // appended helper converts both operands to primitives and uses `Math.pow` when
            // neither is a BigInt. It throws when only one operand is a BigInt, and otherwise
            // squares and multiplies. For example, 3n and 5n give result=3 with left=9, then
            // left=81, then result=243.
            if (power == null) return result;
            // The exponentiation helper is appended after the lowered source.
            return result + "\nfunction " + power + "(left,right){"
                   + "function numeric(value){"
                   + "if(value!==null&&(typeof value==='object'||typeof value==='function')){"
                   // Prefer the well-known ToPrimitive hook, falling back to
                   // valueOf/toString, then enforce a non-object result. This
                   // mirrors the ES coercion hooks the native ** operator uses.
                   + "var method=typeof Symbol!=='undefined'&&Symbol.toPrimitive&&value[Symbol.toPrimitive],primitive;"
                   + "if(method!=null){primitive=Function.prototype.call.call(method,value,'number');"
                   + "if(primitive!==null&&(typeof primitive==='object'||typeof primitive==='function'))throw new TypeError('Invalid primitive');value=primitive;}"
                   + "else{method=value.valueOf;if(typeof method==='function')primitive=Function.prototype.call.call(method,value);else primitive=value;"
                   + "if(primitive!==null&&(typeof primitive==='object'||typeof primitive==='function')){"
                   + "method=value.toString;if(typeof method==='function')primitive=Function.prototype.call.call(method,value);"
                   + "if(primitive!==null&&(typeof primitive==='object'||typeof primitive==='function'))throw new TypeError('Invalid primitive');}value=primitive;}"
                   + "}return typeof value==='bigint'?value:+value;}"
                   + "left=numeric(left);right=numeric(right);"
                   + "if(typeof left!=='bigint'&&typeof right!=='bigint')return Math.pow(left,right);"
                   + "if(typeof left!=='bigint'||typeof right!=='bigint')throw new TypeError('Cannot mix BigInt and other types');"
                   + "var zero=BigInt(0),one=BigInt(1),two=BigInt(2),result=one;"
                   + "if(right<zero)throw new RangeError('Negative BigInt exponent');"
                   + "while(right>zero){if(right%two===one)result*=left;"
                   + "right/=two;if(right>zero)left*=left;}return result;}";
        }

        /**
         * Outside ES5 mode, `**` maps straight to `Math.pow`. In ES5 mode, one fresh helper name
         * is reserved on the first use and reused for every later `**`, with `print` appending the
         * helper once.
         */
        private String power(String left, String right) {
            if (!es5) return "Math.pow(" + left + "," + right + ")";
            if (power == null) power = scopes.fresh("power");
            return power + "(" + left + "," + right + ")";
        }

        private String temp() {
            return temporary();
        }

        @Override
        protected String render(JsNode node) {
            // Containers register their children before any child renders, so the check below
            // already sees them when it renders an expression statement.
            if (node.is("program") || node.is("functionBody") || node.is("block") || node.is("switchStatement"))
                listed.addAll(node.children());
            // A lowered chain or assignment starts with "(", which would call the value of a
            // preceding statement written without a semicolon; in a statement list ";" ends it.
            if (node.is("expressionStatement") && listed.contains(node)) {
                String statement = super.render(node);
                // The original text is checked so that a statement the author already began with
                // `(` is left alone. For example, `a?.b` renders as `(t=a,t===null||t===void
                // 0?void 0:(t.b))` and gets a leading `;`.
                return statement.startsWith("(") && !text(node).startsWith("(") ? ";" + statement : statement;
            }
            if (!optionalOnly && node.is("exportDeclaration")
                    && !node.attribute("namespaceExport").isEmpty()) {
                // When the scope tracker reports dynamic scoping, the rewrite is refused, because
                // the fresh import binding would be visible to direct eval.
                if (scopes.dynamic())
                    program.fail(node, "Namespace export lowering cannot expose a binding to direct eval");
                String binding = scopes.fresh("namespace");
                // The module specifier is the first string token in the declaration, quotes
                // included; `orElseThrow` raises if the declaration holds none.
                String module = program.significantTokens(node).stream()
                        .filter(token -> token.kind() == TokenKind.STRING).findFirst().orElseThrow().text();
                // For `export * as ns from "m"` with fresh name B, this emits `import * as B from
                // "m";export {B as ns};`.
                return "import * as " + binding + " from " + module + ";export {" + binding + " as "
                        + node.attribute("namespaceExport") + "};";
            }
            // Numeric separators are removed from number, BigInt and digit-leading property-name
            // literals: `1_000_000n` becomes `1000000n`.
            if (!optionalOnly && (node.is("numericLiteral") || node.is("bigintLiteral")
                    || node.is("propertyName")
                            && Character.isDigit(text(node).charAt(0))))
                return text(node).replace("_", "");
            if (!optionalOnly && (node.is("parameters") || node.is("arguments")))
                return trimTrailingComma(node, super.render(node));
            if (!optionalOnly && node.is("tryStatement")) return catchBinding(node);
            // Object literals without a spread member fall through to the later checks and the
            // default rendering.
            if (!optionalOnly && node.is("objectLiteral")) {
                if (node.children().stream().anyMatch(n -> n.attribute("spread").equals("true")))
                    return spread(node);
            }
            // `delete a?.b` becomes a chain in deleting mode: it yields `true` when the chain
            // short-circuits, and otherwise yields `delete` of the final access.
            if (node.is("unaryExpression") && node.attribute("operator").equals("delete")
                    && chainHasOptional(unwrap(node.child(0))))
                return chain(unwrap(node.child(0)), true);
            // The chain stores its last object in `receiver`, and `bind` fixes that object as this
            // for the tagged call. With `a?.b\`x\``, the tag `a.b` is read once and then called
            // with a as this.
            if (node.is("taggedTemplateExpression") && chainHasOptional(unwrap(node.child(0)))) {
                String receiver = temp();
                return apply + "Function.prototype.bind," + chain(unwrap(node.child(0)), false, receiver)
                       + ",[" + receiver + "])" + render(node.child(1));
            }
            // Handles `(a?.b)(x)`: the chain captures the object it read the method from into
            // `receiver`, and the argument text `(x)` loses its outer parentheses to become `[x]`.
            if (node.is("argumentsExpression") && node.child(0).is("parenthesizedExpression")) {
                JsNode inner = unwrap(node.child(0));
                if (chainHasOptional(inner)) {
                    String receiver = temp();
                    String args = render(node.child(1));
                    return apply + chain(inner, false, receiver) + "," + receiver + ",["
                           + args.substring(1, args.length() - 1) + "])";
                }
            }
            // Any remaining chain with an optional step anywhere along its object side is lowered
            // as a whole, so a later plain `.c` or `()` is also skipped when an earlier `?.`
            // short-circuits.
            if (chainHasOptional(node)) return chain(node, false);
            if (optionalOnly) return super.render(node);
            if (node.is("binaryExpression")) {
                String operator = node.attribute("operator");
                if (operator.equals("**"))
                    return power(render(node.child(0)), render(node.child(1)));
                // The left side is evaluated once into a temporary: `a ?? b` becomes
                // `(t=a,t===null||t===void 0?b:t)`. Only null and undefined select the right side,
                // so 0 and "" are kept.
                if (operator.equals("??")) {
                    String value = temp();
                    return "(" + value + "=" + render(node.child(0)) + "," + nullish(value)
                           + "?" + render(node.child(1)) + ":" + value + ")";
                }
            }
            // Logical and exponent assignments capture the target once through a reference. The
            // current value goes into a temporary, and for `&&=`, `||=` and `??=` the right side
            // is evaluated and written only when the short-circuit test lets it through.
            if (node.is("assignmentExpression") && Set.of("**=", "&&=", "||=", "??=")
                    .contains(node.attribute("operator"))) {
                ExpressionReference ref = reference(node.child(0));
                String right = render(node.child(1));
                String value = temp();
                String action;
                switch (node.attribute("operator")) {
                    case "**=" -> action = ref.write(power(value, right));
                    case "&&=" -> action = value + "&&(" + ref.write(right) + ")";
                    case "||=" -> action = value + "||(" + ref.write(right) + ")";
                    default -> action = nullish(value) + "?(" + ref.write(right) + "):" + value;
                }
                // The reference setup, which ends in a comma when it is non-empty, runs first so
                // the receiver and key temporaries exist before the read. For identifier `x ||=
                // y`, the shape is `(t=x,t||(` + write of y + `))`.
                return "(" + ref.setup() + value + "=" + ref.read() + "," + action + ")";
            }
            return super.render(node);
        }

        /**
         * Strict comparisons against null and `void 0` together match exactly the two nullish
         * values, for example `t===null||t===void 0`.
         */
        private String nullish(String value) { return value + "===null||" + value + "===void 0"; }

        /**
         * Builds a reference with an empty setup for identifiers. Member targets get a setup that
         * stores the object and any computed key in temporaries, so a compound assignment
         * evaluates them once.
         */
        private ExpressionReference reference(JsNode node) {
            if (node.is("parenthesizedExpression")) return reference(node.child(0));
            if (node.is("identifier"))
                return new ExpressionReference("", render(node), "void 0");
            if (!node.is("memberExpression")) program.fail(node, "Cannot capture assignment reference");
            String receiver;
            String prefix;
            // `super` cannot be stored in a variable, so it is kept literally and `this` is
            // reported as the receiver.
            if (node.child(0).is("superExpression")) {
                receiver = "super";
                prefix = "";
            } else {
                receiver = temp();
                prefix = receiver + "=" + render(node.child(0)) + ",";
            }
            JsNode key = node.child(1);
            String target;
            // Dot and `#private` keys are written directly. A computed key is stored first, so
            // `o[f()] **= 2` yields setup `r=o,k=f(),` and target `r[k]`, and `f` runs once.
            if (key.is("propertyName") || key.is("privateIdentifier"))
                target = receiver + "." + render(key);
            else {
                String name = temp();
                prefix += name + "=" + render(key) + ",";
                target = receiver + "[" + name + "]";
            }
            return new ExpressionReference(prefix, target,
                    receiver.equals("super") ? "this" : receiver);
        }

        private boolean chainNode(JsNode node) {
            return node.is("memberExpression") || node.is("optionalMemberExpression")
                   || node.is("argumentsExpression");
        }

        /**
         * Follows only the object side (child 0), so `?.` inside arguments or computed keys does
         * not count. It also stops at parentheses, which is why `(a?.b).c` reports no optional
         * step and is not short-circuited as a unit.
         */
        private boolean chainHasOptional(JsNode node) {
            while (chainNode(node)) {
                if (node.is("optionalMemberExpression")) return true;
                node = node.child(0);
            }
            return false;
        }

        private JsNode unwrap(JsNode node) {
            while (node.is("parenthesizedExpression")) node = node.child(0);
            return node;
        }

        private String chain(JsNode node, boolean deleting) {
            return chain(node, deleting, null);
        }

        /**
         * Flattens the chain from its innermost step outward. For `a?.b.c()`, the steps are
         * [`?.b`, `.c`, `()`] and the base is `a`. When `capture` is non-null, the final value is
         * wrapped so that the last receiver is stored in that variable.
         */
        private String chain(JsNode node, boolean deleting, String capture) {
            List<JsNode> steps = new ArrayList<>();
            JsNode base = node;
            while (chainNode(base)) {
                steps.add(base);
                base = base.child(0);
            }
            Collections.reverse(steps);
            String value = render(base);
            // A call whose callee is not a member read gets `void 0` as its this value.
            String receiver = "void 0";
            String setup = "";
            JsNode unwrapped = base;
            while (unwrapped.is("parenthesizedExpression")) unwrapped = unwrapped.child(0);
            // When the chain starts by calling a parenthesized member such as (a.b)?.(), the
            // method is read through a reference so a stays the this value. A member holding ?.
            // such as (a?.b.c)?.() is left to the branch below, which evaluates it once.
            if (!steps.isEmpty() && steps.get(0).child(1).is("arguments")
                    && unwrapped.is("memberExpression") && !chainHasOptional(unwrapped)) {
                ExpressionReference ref = reference(unwrapped);
                value = ref.read();
                receiver = ref.receiver();
                setup = ref.setup();
            }
            // The inner optional chain is rendered once, storing its last object in a fresh
            // temporary that becomes the receiver for the first call step.
            if (!steps.isEmpty() && steps.get(0).child(1).is("arguments")
                    && chainHasOptional(unwrapped)) {
                receiver = temp();
                value = chain(unwrapped, false, receiver);
            }
            return "(" + setup + chainStep(steps, 0, value, receiver, deleting, capture) + ")";
        }

        /**
         * Each step wraps the rest of the chain, so an optional step's nullish test guards
         * everything after it. At the end, the accumulated value is returned as is, under
         * `delete`, or as `(capture=receiver,value)`.
         */
        private String chainStep(List<JsNode> steps, int index, String value,
                String receiver, boolean deleting, String capture) {
            if (index == steps.size()) return deleting ? "delete " + value : capture == null ? value
                    : "(" + capture + "=" + receiver + "," + value + ")";
            JsNode step = steps.get(index);
            JsNode part = step.child(1);
            boolean optional = step.is("optionalMemberExpression");
            if (part.is("arguments")) {
                String arguments = render(part);
                // An optional call reads the method once into a temporary and passes the current
                // receiver explicitly. For `a.b?.(x)` the result is
                // `(t1=a,t2=t1.b,t2===null||t2===void 0?void 0:(Reflect.apply(t2,t1,[x])))`.
                if (optional) {
                    String method = temp();
                    String call = apply + method + "," + receiver + ",["
                                  + arguments.substring(1, arguments.length() - 1) + "])";
                    return method + "=" + value + "," + nullish(method) + "?"
                           + (deleting ? "true" : "void 0") + ":("
                           + chainStep(steps, index + 1, call, "void 0", deleting, capture) + ")";
                }
                // A called parenthesized chain such as (a?.b)() is a comma expression, which
                // would drop this, so it goes through apply with the captured receiver.
                String call = index == 0 && chainHasOptional(unwrap(step.child(0)))
                        ? apply + value + "," + receiver + ",[" + arguments.substring(1, arguments.length() - 1) + "])"
                        : value + arguments;
                // After a call, the receiver resets to `void 0`, because a call result is not a
                // member read.
                return chainStep(steps, index + 1, call, "void 0", deleting, capture);
            }
            // Each object is stored once in a temporary, so an object expression such as `f()` in
            // `f()?.x` runs once even though it is both tested and read.
            String base = value.equals("super") ? "super" : temp();
            String prefix = base.equals("super") ? "" : base + "=" + value + ",";
            String access = base + (part.is("propertyName") || part.is("privateIdentifier")
                    ? "." + render(part) : "[" + render(part) + "]");
            String continuation = chainStep(steps, index + 1, access,
                    base.equals("super") ? "this" : base, deleting, capture);
            return prefix + (optional
                    ? nullish(base) + "?" + (deleting ? "true" : "void 0") + ":(" + continuation + ")"
                    : continuation);
        }

        /**
         * Collects the node's non-trivia tokens. If the one before the closing token is a comma,
         * that comma is deleted from the rendered text. For `(a,b,)` spanning 0 to 6 with the
         * comma at 4, the offset is 6-(6-4)=4, which gives `(a,b)`.
         */
        private String trimTrailingComma(JsNode node, String rendered) {
            List<Token> tokens = program.tokens().stream().filter(token -> !token.trivia())
                    .filter(token -> token.range().start() >= node.range().start())
                    .filter(token -> token.range().end() <= node.range().end()).toList();
            if (tokens.size() < 2 || !tokens.get(tokens.size() - 2).text().equals(",")) return rendered;
            // The comma is located by its distance from the node's end, so
            // rewrites earlier in the rendered text do not shift it.
            int originalEnd = node.range().end();
            int comma = tokens.get(tokens.size() - 2).range().start();
            int offset = rendered.length() - (originalEnd - comma);
            return rendered.substring(0, offset) + rendered.substring(offset + 1);
        }

        /**
         * Each child renders once into the map, and the try statement is reassembled from those
         * renderings. A `catch` keyword inside this statement but outside every child belongs to
         * this try. If the next child after it is a block, the catch has no binding and a fresh
         * `(caught)` parameter is inserted.
         */
        private String catchBinding(JsNode node) {
            Map<JsNode, String> rendered = new IdentityHashMap<>();
            for (JsNode child : node.children()) rendered.put(child, render(child));
            String result = children(node, rendered::get);
            for (Token token : program.tokens()) {
                if (!token.text().equals("catch")
                        || token.range().start() < node.range().start()
                        || token.range().end() > node.range().end()
                        || node.children().stream()
                                .anyMatch(child -> child.range().contains(token.range()))) continue;
                JsNode block = node.children().stream()
                        .filter(child -> child.range().start() >= token.range().end())
                        .findFirst().orElse(null);
                if (block == null || !block.is("block")) continue;
                // Starts from the keyword's offset in the original text. It then adds the change
                // in length of each child rendered before the keyword, so for a try block that
                // grew by 3 characters, the insert point moves 3 to the right.
                int before = token.range().end() - node.range().start();
                for (JsNode child : node.children()) {
                    if (child.range().end() <= token.range().start())
                        before += rendered.get(child).length() - child.range().length();
                }
                return result.substring(0, before) + "(" + scopes.fresh("caught") + ")"
                       + result.substring(before);
            }
            return result;
        }

        /**
         * Runs of plain members are grouped into literals, and each spread becomes an
         * `Object.assign` step. For example, `{a:1,...b,c:2}` becomes
         * `(Object.assign(Object.assign({a:1},b),{c:2}))`. A leading spread starts from `{}`, so
         * the spread source itself is never the target.
         */
        private String spread(JsNode node) {
            String result = "{}";
            List<String> group = new ArrayList<>();
            boolean first = true;
            for (JsNode member : node.children()) {
                if (member.attribute("spread").equals("true")) {
                    if (!group.isEmpty()) {
                        String object = "{" + String.join(",", group) + "}";
                        // Only a group that comes before any spread can serve directly as the
                        // target, because it is already a new literal; later groups are merged in.
                        result = first ? object : "Object.assign(" + result + "," + object + ")";
                        group.clear();
                        first = false;
                    }
                    result = "Object.assign(" + result + "," + render(member.child(0)) + ")";
                    first = false;
                } else {
                    group.add(render(member));
                }
            }
            if (!group.isEmpty())
                result = "Object.assign(" + result + ",{" + String.join(",", group) + "})";
            return "(" + result + ")";
        }
    }
}
