/*
 * Rewrites JavaScript classes that have fields, static blocks or private accessors into class
 * syntax without those features, and returns the printed program text. The Printer first indexes
 * the tree: a parent map, a program-wide field count, and a WeakMap store name for each private
 * name of each class. Every private identifier is then resolved to a store through nested class
 * scopes. Rendering moves field definitions into the constructor, or into hidden symbol-keyed
 * methods that an arrow-function wrapper extracts after the class is created. Private reads,
 * writes, calls and `in` checks become calls to helper functions; each helper's name is reserved
 * on first use, and print() appends its definition after the program.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.FunctionNameMode;
import com.weldaza.transpiler.internal.emit.FunctionNames;
import com.weldaza.transpiler.internal.emit.ScopedJavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.syntax.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lowering pass whose lower method returns rewritten source text. It fails through program.fail on
 * private methods that are not accessors, and on field lowering under direct eval or with.
 */
public final class ClassFieldsLowering implements LoweringPass {
    /**
     * Chooses how anonymous classes and anonymous private-field values receive their name
     * property; handed on to the Printer.
     */
    private final FunctionNameMode nameMode;

    public ClassFieldsLowering() {
        // Defaults to STRICT naming.
        this(FunctionNameMode.STRICT);
    }

    public ClassFieldsLowering(FunctionNameMode mode) {
        nameMode = mode;
    }

    @Override
    public String lower(JsProgram program) {
        // When a private identifier occurs anywhere, the source is first passed through
        // RegularLowering.optionalChains and re-parsed, so the Printer indexes and renders that
        // rewritten tree instead of the original one.
        if (hasPrivate(program.root())) {
            program = JsProgram.parse(program.sourceName(), RegularLowering.optionalChains(program));
        }
        return new Printer(program, nameMode).print();
    }

    /**
     * Depth-first search that stops at the first privateIdentifier; static so lower can test the
     * tree before any Printer exists.
     */
    public static boolean hasPrivate(JsNode node) {
        return node.is("privateIdentifier") || node.children().stream().anyMatch(ClassFieldsLowering::hasPrivate);
    }

    /**
     * Holds per-program state: the helper names stay null until first needed, and the identity
     * maps are keyed on exact node instances, so they are valid only for the tree given to the
     * constructor.
     */
    private static final class Printer extends ScopedJavaScriptPrinter {
        /**
         * Helper-function names; each is reserved through scopes.fresh on first use, and being
         * non-null makes print() emit the matching definition.
         */
        private String defineField;
        private String privateReference;
        private String privateInitialize;
        private String privateHas;
        private String privateName;
        private String privateAccessorReference;
        /**
         * Stores of private names that have a getter or setter; reads through these stores use the
         * accessor helper instead of the plain reference helper.
         */
        private final Set<String> accessorStores = new HashSet<>();
        /**
         * Maps each privateIdentifier node to the WeakMap variable of the nearest class that
         * declares that name, or to null when no enclosing class declares it.
         */
        private final Map<JsNode, String> privateStores = new IdentityHashMap<>();
        /**
         * For each class node, the WeakMap variables it must declare, one per distinct private
         * name.
         */
        private final Map<JsNode, List<String>> classStores = new IdentityHashMap<>();
        /**
         * Super-call nodes that must render followed by field initialization; entries exist only
         * while a derived constructor is being printed.
         */
        private final IdentityHashMap<JsNode, String> superInitializers = new IdentityHashMap<>();
        /**
         * Counts field declarations across the whole program, nested classes included. When the
         * count is at most one, lowerClass inlines Object.defineProperty, so no defineField helper
         * is emitted.
         */
        private int fieldCount;
        /**
         * Name expressions imposed on anonymous classes by an enclosing field or computed key;
         * inferredName checks this map first.
         */
        private final IdentityHashMap<JsNode, String> names = new IdentityHashMap<>();
        /**
         * Child-to-parent links used by inferredName to find the context of an anonymous class.
         */
        private final IdentityHashMap<JsNode, JsNode> parents = new IdentityHashMap<>();
        private final FunctionNameMode nameMode;

        Printer(JsProgram program, FunctionNameMode mode) {
            super(program);
            nameMode = mode;
            // Both indexes must exist before super.print() runs, because render reads parents,
            // fieldCount and privateStores.
            index(program.root());
            indexPrivate(program.root(), new HashMap<>());
        }

        /**
         * Records each node's parent and counts field declarations in a single recursive pass.
         */
        private void index(JsNode node) {
            for (JsNode child : node.children()) {
                parents.put(child, node);
                if (child.is("propertyDeclaration")) {
                    fieldCount++;
                }
                index(child);
            }
        }

        /**
         * Appends helper definitions after the printed program. They are function declarations, so
         * hoisting makes them callable from earlier code. Only helpers whose names were reserved
         * during rendering are emitted.
         */
        @Override
        public String print() {
            String result = super.print();
            if (privateReference != null) {
                // Returns an object whose value getter and setter read and write the record held
                // in the WeakMap. This lets a lowered member such as `R(o,S).value` stand on
                // either side of an assignment. Both directions throw a TypeError when o was never
                // initialized in that store.
                result += "\nfunction " + privateReference + "(receiver, state) {return {"
                        + "get value(){if(!state.has(receiver))throw new TypeError('Invalid private receiver');return state.get(receiver).value;},"
                        + "set value(value){if(!state.has(receiver))throw new TypeError('Invalid private receiver');state.get(receiver).value=value;}};}\n";
            }
            if (privateAccessorReference != null) {
                // For private accessors the WeakMap holds a property descriptor. Its getter or
                // setter runs with the receiver as this through Function.prototype.call.call,
                // which does not rely on the accessor function's own call property. A missing
                // getter or setter throws a TypeError.
                result += "\nfunction " + privateAccessorReference + "(receiver,state){return {"
                        + "get value(){if(!state.has(receiver))throw new TypeError('Invalid private receiver');var d=state.get(receiver).value;"
                        + "if(!d.get)throw new TypeError('Private accessor has no getter');return Function.prototype.call.call(d.get,receiver);},"
                        + "set value(value){if(!state.has(receiver))throw new TypeError('Invalid private receiver');var d=state.get(receiver).value;"
                        + "if(!d.set)throw new TypeError('Private accessor has no setter');Function.prototype.call.call(d.set,receiver,value);}};}\n";
            }
            if (privateInitialize != null) {
                // Adds the receiver to the store with a fresh record; the same object initialized
                // twice under one private name throws.
                result += "\nfunction " + privateInitialize + "(receiver,state,value){"
                        + "if(state.has(receiver))throw new TypeError('Private field already initialized');"
                        + "state.set(receiver,{value:value});}\n";
            }
            if (privateHas != null) {
                // Implements `#x in obj`: a right-hand side that is null or not an object or
                // function throws a TypeError; otherwise the result is membership in the WeakMap.
                result += "\nfunction " + privateHas + "(state,receiver){"
                        + "if(receiver===null||(typeof receiver!=='object'&&typeof receiver!=='function'))"
                        + "throw new TypeError('Private in requires an object');return state.has(receiver); }\n";
            }
            if (privateName != null) {
                // Names an anonymous value stored in a private field, using the statement
                // FunctionNames builds for the current mode, then returns the value unchanged.
                result += "\nfunction " + privateName + "(value,name){"
                        + FunctionNames.statement("value", "name", nameMode) + "return value;}\n";
            }
            if (defineField == null) {
                return result;
            }
            // Defines an own writable, enumerable, configurable data property, as a field
            // declaration does, instead of assigning through any inherited setter.
            return result + "\nfunction " + defineField
                    + "(receiver, key, value) {\n"
                    + "Object.defineProperty(receiver, key, {value: value, writable: true, enumerable: true, configurable: true});\n"
                    + "}\n";
        }

        /**
         * Walks the tree carrying a map from private name to WeakMap variable. At each class,
         * every private member name gets a fresh store. A getter and setter with the same name
         * share one store because declared is checked first.
         */
        private void indexPrivate(JsNode node, Map<String, String> environment) {
            if (node.is("classDeclaration") || node.is("classExpression")) {
                Map<String, String> inner = new HashMap<>(environment);
                List<String> stores = new ArrayList<>();
                Map<String, String> declared = new HashMap<>();
                for (JsNode member : node.children()) {
                    if (!member.children().isEmpty() && member.child(0).is("privateIdentifier")) {
                        // Private methods that are neither getters nor setters stop the lowering
                        // here.
                        if (!member.is("propertyDeclaration") && !privateAccessor(member)) {
                            program.fail(member,
                                    "Private methods require PRESERVE; explicit targets lower private fields and accessors");
                        }
                        String name = member.child(0).attribute("name");
                        String store = declared.get(name);
                        if (store == null) {
                            store = scopes.fresh("private");
                            stores.add(store);
                            declared.put(name, store);
                        }
                        if (privateAccessor(member)) {
                            accessorStores.add(store);
                        }
                        // An inner class's store replaces any outer store with the same name, so
                        // shadowing follows class nesting.
                        inner.put(name, store);
                    }
                }
                classStores.put(node, stores);
                // Only members (fields, methods, constructor, static blocks) see the class's
                // private names. Other children, such as the heritage expression, keep the outer
                // map, so a private name there resolves to an enclosing class.
                for (JsNode child : node.children()) {
                    boolean member = child.is("propertyDeclaration") || child.is("methodDeclaration")
                            || child.is("constructorDeclaration") || child.is("staticBlock");
                    indexPrivate(child, member ? inner : environment);
                }
                return;
            }
            if (node.is("privateIdentifier")) {
                // A name that no enclosing class declares is recorded as null.
                privateStores.put(node, environment.get(node.attribute("name")));
            }
            for (JsNode child : node.children()) {
                indexPrivate(child, environment);
            }
        }

        private boolean privateMember(JsNode node) {
            return node.is("memberExpression") && node.child(1).is("privateIdentifier");
        }

        /**
         * Getters and setters with private keys; indexPrivate, fields, simpleFields and lowerClass
         * all treat both kinds alike through this test.
         */
        private boolean privateAccessor(JsNode node) {
            return node.is("methodDeclaration") && !node.children().isEmpty()
                    && node.child(0).is("privateIdentifier") && !node.attribute("accessor").isEmpty();
        }

        /**
         * Returns an assignable expression, not a value. For `this.#x`, with R the reference
         * helper and S the store of #x, the result is `R(this,S).value`. The receiver text is
         * embedded as given, so callers pass a temporary when it must not be evaluated twice.
         */
        private String privateRead(JsNode member, String receiver) {
            if (accessorStores.contains(privateStores.get(member.child(1)))) {
                if (privateAccessorReference == null) {
                    privateAccessorReference = scopes.fresh("privateAccessor");
                }
                return privateAccessorReference + "(" + receiver + ","
                        + privateStores.get(member.child(1)) + ").value";
            }
            if (privateReference == null) {
                privateReference = scopes.fresh("privateReference");
            }
            return privateReference + "(" + receiver + "," + privateStores.get(member.child(1)) + ").value";
        }

        /**
         * The receiver is always this, so the statement must run inside a function called with the
         * instance or the class as this; lowerClass arranges that through init.call(this) and
         * staticInit.call(ref).
         */
        private String privateInit(JsNode key, String value) {
            if (privateInitialize == null) {
                privateInitialize = scopes.fresh("privateInitialize");
            }
            return privateInitialize + "(this," + privateStores.get(key) + "," + value + ");\n";
        }

        /**
         * The result always ends in ";\n"; lowerSimpleClass strips exactly those two characters to
         * reuse the call inside comma expressions.
         */
        private String define(String receiver, String key, String value) {
            if (defineField == null) {
                defineField = scopes.fresh("defineField");
            }
            return defineField + "(" + receiver + "," + key + "," + value + ");\n";
        }

        /**
         * A class needs lowering when it has a field, a static block or a private accessor;
         * ordinary methods alone leave it untouched.
         */
        private boolean fields(JsNode node) {
            return node.children().stream().anyMatch(n -> n.is("propertyDeclaration") || n.is("staticBlock")
                    || privateAccessor(n));
        }

        @Override
        protected String render(JsNode node) {
            if (node.is("binaryExpression") && node.child(0).is("privateIdentifier")
                    && node.attribute("operator").equals("in")) {
                if (privateHas == null) {
                    privateHas = scopes.fresh("privateHas");
                }
                return privateHas + "(" + privateStores.get(node.child(0)) + "," + render(node.child(1)) + ")";
            }
            // Calls through a private member keep the receiver as this. For `a.b.#m(1,2)`, with
            // temporary t, helper R and store S, the output is
            // `(t=a.b,Function.prototype.call.call(R(t,S).value,t,1,2))`, so a.b is evaluated
            // once. Arguments render with their parentheses: a length above 2 means at least one
            // argument, and the parentheses are cut off, while "()" adds nothing.
            if (node.is("argumentsExpression") || node.is("taggedTemplateExpression")) {
                JsNode callee = unparenthesized(node.child(0));
                if (privateMember(callee)) {
                    String receiver = temporary();
                    String read = privateRead(callee, receiver);
                    String prefix = "(" + receiver + "=" + render(callee.child(0)) + ",";
                    // A tagged template calls a copy of the function bound to the receiver, and
                    // the template text follows the closing parenthesis.
                    if (node.is("taggedTemplateExpression")) {
                        return prefix + "Function.prototype.bind.call(" + read
                                + "," + receiver + "))" + render(node.child(1));
                    }
                    String arguments = render(node.child(1));
                    return prefix + "Function.prototype.call.call(" + read + "," + receiver
                            + (arguments.length() > 2 ? "," + arguments.substring(1, arguments.length() - 1)
                            : "") + "))";
                }
            }
            // The rendered callee is a helper call followed by .value, so it is parenthesized;
            // without the parentheses, new would apply to the helper call itself. A missing
            // argument list becomes "()".
            if (node.is("newExpression") && privateMember(unparenthesized(node.child(0)))) {
                return "new (" + render(node.child(0)) + ")"
                        + (node.children().size() > 1 ? render(node.child(1)) : "()");
            }
            if (privateMember(node)) {
                return privateRead(node, render(node.child(0)));
            }
            // A registered super call renders as `(super(...),INITIALIZERS,this)`. The
            // initializers run right after the parent constructor returns, and the comma
            // expression still yields this, as super() does.
            if (superInitializers.containsKey(node)) {
                return "(" + super.render(node) + ","
                        + superInitializers.get(node) + "this)";
            }
            // Handles an anonymous non-simple class under a computed object key. The key is
            // evaluated once into a temporary and normalized to a string or symbol by
            // Reflect.ownKeys. The class is then named, through names, as a function under that
            // key would be, before its value is rendered.
            if (node.is("objectMember") && node.children().size() == 2
                    && node.child(0).is("computedName")) {
                JsNode value = unparenthesized(node.child(1));
                if (value.is("classExpression") && fields(value) && !simpleFields(value)
                        && className(value).isEmpty()) {
                    String key = temporary();
                    names.put(value, nameOfKey(key));
                    return "[(" + key + "=Reflect.ownKeys({[" + render(node.child(0).child(0))
                            + "]:0})[0])]:" + render(node.child(1));
                }
            }
            // Default exports of non-simple classes. A named class becomes a let binding exported
            // as default, keeping its binding name; an anonymous one is exported as an expression
            // named "default".
            if (node.is("exportDeclaration") && !node.children().isEmpty()) {
                JsNode owner = node.child(0);
                if ((owner.is("classExpression") || owner.is("classDeclaration")) && fields(owner)
                        && !simpleFields(owner)) {
                    String name = className(owner);
                    if (text(node).stripLeading().startsWith("export default")) {
                        if (!name.isEmpty()) {
                            return "let " + name + "="
                                    + lowerClass(owner, quote(ScopeAnalysis.decode(name)))
                                    + "; export {" + name + " as default};";
                        }
                        return "export default " + lowerClass(owner, quote("default")) + ";";
                    }
                }
            }
            // Classes with fields take the simple path when simpleFields allows it, and lowerClass
            // otherwise. A declaration becomes a let binding because lowerClass yields an
            // expression.
            if ((node.is("classDeclaration") || node.is("classExpression")) && fields(node)) {
                if (simpleFields(node)) {
                    return lowerSimpleClass(node);
                }
                String name = className(node);
                String result = lowerClass(node, name.isEmpty() ? inferredName(node) : quote(ScopeAnalysis.decode(name)));
                return node.is("classDeclaration") ? "let " + name + "=" + result + ";" : result;
            }
            return super.render(node);
        }

        /**
         * Strips any number of nested parentheses.
         */
        private JsNode unparenthesized(JsNode node) {
            while (node.is("parenthesizedExpression")) {
                node = node.child(0);
            }
            return node;
        }

        /**
         * Runtime expression for the name a function receives when defined under key; for a symbol
         * key this is the bracketed description.
         */
        private String nameOfKey(String key) {
            return "({[" + key + "]:function(){}})[" + key + "].name";
        }

        /**
         * Reads the second significant token. For `class Foo extends Bar {` it is Foo; for `class
         * extends Bar {` or `class {` the result is empty.
         */
        private String className(JsNode node) {
            List<Token> tokens = program.significantTokens(node);
            return tokens.size() > 1 && !Set.of("extends", "{").contains(tokens.get(1).text())
                    ? tokens.get(1).text() : "";
        }

        /**
         * Returns a quoted name, or a runtime expression, for an anonymous class. It follows
         * JavaScript's naming contexts, skipping parentheses: a variable declaration, a plain `=`
         * assignment to an identifier, an object property, a destructuring or parameter default,
         * and a default export. Any other context yields the empty string.
         */
        private String inferredName(JsNode node) {
            if (names.containsKey(node)) {
                return names.get(node);
            }
            JsNode parent = parents.get(node);
            while (parent != null && parent.is("parenthesizedExpression")) {
                node = parent;
                parent = parents.get(parent);
            }
            if (parent == null) {
                return quote("");
            }
            if (parent.is("variableDeclaration") && parent.children().size() == 2
                    && parent.child(0).is("identifier")) {
                return quote(ScopeAnalysis.decode(text(parent.child(0))));
            }
            if (parent.is("assignmentExpression") && parent.attribute("operator").equals("=")
                    && parent.child(0).is("identifier")) {
                return quote(ScopeAnalysis.decode(text(parent.child(0))));
            }
            if (parent.is("objectMember") && parent.children().size() == 2
                    && parent.child(0).is("propertyName")) {
                String key = text(parent.child(0));
                // Identifier keys become quoted strings. String and numeric keys go through
                // nameOfKey so JavaScript produces the canonical name; for example, key 0x10 gives
                // "16".
                return !key.startsWith("'") && !key.startsWith("\"") && !Character.isDigit(key.charAt(0))
                        ? quote(ScopeAnalysis.decode(key)) : nameOfKey(key);
            }
            if (parent.is("bindingInitializer") || parent.is("parameterInitializer")) {
                JsNode binding = parents.get(parent);
                if (binding != null) {
                    JsNode target = binding.child(0);
                    // In a bindingProperty with more than two children, child 1 is the bound
                    // target instead of child 0.
                    if (binding.is("bindingProperty") && binding.children().size() > 2) {
                        target = binding.child(1);
                    }
                    if (target.is("identifier") || target.is("propertyName")) {
                        return quote(ScopeAnalysis.decode(text(target)));
                    }
                }
            }
            if (parent.is("exportDeclaration")
                    && text(parent).stripLeading().startsWith("export default")) {
                return quote("default");
            }
            return quote("");
        }

        /**
         * The simple path moves field definitions straight into the constructor, so every field
         * must be a non-static instance field with a plain key. Initializers must keep their
         * meaning once moved. In a synthesized constructor, new.target or arguments would see the
         * constructor's values. In a user constructor, only closed literal expressions pass, since
         * identifiers could be shadowed by its parameters or locals.
         */
        private boolean simpleFields(JsNode owner) {
            boolean defaultConstructor = owner.children().stream().noneMatch(
                    n -> n.is("constructorDeclaration"));
            for (JsNode member : owner.children()) {
                if (member.is("staticBlock") || privateAccessor(member)) {
                    return false;
                }
                if (member.is("propertyDeclaration")) {
                    if (member.attribute("static").equals("true") || member.child(0).is("computedName")
                            || member.child(0).is("privateIdentifier")) {
                        return false;
                    }
                    if (member.children().size() > 1
                            && (defaultConstructor ? !defaultConstructorValue(member.child(1))
                            : !closedValue(member.child(1)))) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Recurses into every child, nested functions included, so the check errs on the side of
         * rejecting.
         */
        private boolean defaultConstructorValue(JsNode node) {
            if (node.is("newTargetExpression")
                    || node.is("identifier") && ScopeAnalysis.decode(
                    text(node)).equals("arguments")) {
                return false;
            }
            return node.children().stream().allMatch(
                    this::defaultConstructorValue);
        }

        /**
         * Accepts only literals combined through parentheses and unary, binary or conditional
         * operators. For example, `1 + 2 * 3` passes, but `a + 1` or `undefined` does not.
         */
        private boolean closedValue(JsNode node) {
            return switch (node.kind()) {
                case "numericLiteral", "bigintLiteral", "stringLiteral", "literal", "regularExpression" -> true;
                case "parenthesizedExpression", "unaryExpression", "binaryExpression",
                        "conditionalExpression" -> node.children().stream().allMatch(this::closedValue);
                default -> false;
            };
        }

        /**
         * Key `foo` becomes the quoted string "foo"; `'a b'` or `42` stay as written.
         */
        private String propertyKey(JsNode key) {
            String property = text(key);
            return !property.startsWith("'") && !property.startsWith("\"")
                    && !Character.isDigit(property.charAt(0))
                    ? quote(ScopeAnalysis.decode(property)) : property;
        }

        /**
         * Simple path: each field becomes a defineField call on this. The list is inserted into
         * the existing constructor or into a synthesized one, and field members print as empty
         * text.
         */
        private String lowerSimpleClass(JsNode owner) {
            if (scopes.dynamic()) {
                program.fail(owner,
                        "Class field lowering with direct eval or with cannot preserve lexical visibility");
            }
            Map<JsNode, String> members = new IdentityHashMap<>();
            StringBuilder initializers = new StringBuilder();
            List<String> expressions = new ArrayList<>();
            JsNode constructor = null;
            for (JsNode member : owner.children()) {
                if (member.is("constructorDeclaration")) {
                    constructor = member;
                }
                if (!member.is("propertyDeclaration")) {
                    continue;
                }
                String property = propertyKey(member.child(0));
                String value = "void 0";
                if (member.children().size() > 1) {
                    JsNode initializer = member.child(1);
                    JsNode valueNode = unparenthesized(initializer);
                    if (valueNode.is("classExpression") && className(valueNode).isEmpty()) {
                        // An anonymous class value is named after the field key before rendering,
                        // because inferredName finds no naming parent for it here.
                        names.put(valueNode, nameOfKey(property));
                    }
                    value = render(initializer);
                    if (anonymous(valueNode)) {
                        // Defining the value as a computed member of a throwaway object, and
                        // reading it back, gives an anonymous function or class the key as its
                        // name, as a field definition would.
                        value = "({[" + property + "]:" + value + "})[" + property + "]";
                    }
                }
                String definition = define("this", property, value);
                initializers.append(definition);
                // The same definitions without the trailing ";\n", joined with commas later for
                // use inside super-call expressions.
                expressions.add(definition.substring(0, definition.length() - 2));
                members.put(member, "");
            }
            if (constructor != null) {
                JsNode body = constructor.children().stream().filter(n -> n.is("functionBody")).findFirst()
                        .orElseThrow();
                members.put(constructor, initializeConstructor(owner, constructor, body,
                        initializers.toString(), String.join(",", expressions) + ","));
            }
            String result = children(owner, n -> members.containsKey(n) ? members.get(n) : render(n));
            // Without a constructor, one is added before the class's last closing brace. A derived
            // class forwards all arguments to super first, since this is unusable before that
            // call.
            if (constructor == null) {
                String signature = "constructor(){";
                if (owner.attribute("derived").equals("true")) {
                    String args = scopes.fresh("args");
                    signature = "constructor(..." + args + "){super(..." + args + ");";
                }
                int end = result.lastIndexOf('}');
                result = result.substring(0, end) + signature + initializers + "}}";
            }
            return result;
        }

        /**
         * Places initialization inside a constructor. In a derived class, it goes right after a
         * top-level `super(...)` statement when that is the only super call. Otherwise each super
         * call site renders as a comma expression carrying expressions, which must therefore end
         * with a comma. In a base class, it goes at the start of the body.
         */
        private String initializeConstructor(JsNode owner, JsNode constructor, JsNode body,
                String initialization, String expressions) {
            if (owner.attribute("derived").equals("true")) {
                List<JsNode> calls = new ArrayList<>();
                for (JsNode part : constructor.children()) {
                    calls.addAll(SuperCallSites.collect(
                            part, JsNode::kind, JsNode::children));
                }
                JsNode direct = body.children().stream().filter(
                        n -> n.is("expressionStatement")
                                && n.child(0).is("argumentsExpression")
                                && n.child(0).child(0).is("superExpression"))
                        .findFirst()
                        .orElse(null);
                if (calls.size() == 1 && direct != null) {
                    // The leading ";" terminates the preceding statement even when it was written
                    // without a semicolon.
                    String replacement = spliceBody(body, direct.range().end(),
                            ";" + initialization);
                    return children(constructor, n -> n == body ? replacement : render(n));
                }
                for (JsNode call : calls) {
                    superInitializers.put(call, expressions);
                }
                // Registrations are removed in finally, so these nodes render normally afterwards
                // even when rendering throws.
                try {
                    return children(constructor, this::render);
                } finally {
                    for (JsNode call : calls) {
                        superInitializers.remove(call);
                    }
                }
            }
            // Begins just after the body's opening brace.
            int insertion = body.range().start() + 1;
            for (JsNode statement : body.children()) {
                // Leading string-literal statements form the directive prologue; inserting code
                // before them would turn a directive such as "use strict" into an ordinary
                // expression.
                if (!statement.is("expressionStatement")
                        || !statement.child(0).is("stringLiteral")) {
                    break;
                }
                insertion = statement.range().end();
            }
            String replacement = spliceBody(body, insertion, ";" + initialization);
            return children(constructor, n -> n == body ? replacement : render(n));
        }

        /**
         * Full path for classes the simple path rejects. The class is rebuilt inside an arrow
         * IIFE, which declares the WeakMaps, symbols and temporaries and binds the class to ref.
         * The IIFE then extracts hidden methods and accessor descriptors, sets the name, runs
         * static initialization and returns ref. Initializers are bodies of symbol-keyed methods,
         * so they see the class's own this, super and private names.
         */
        private String lowerClass(JsNode owner, String effectiveName) {
            if (scopes.dynamic()) {
                program.fail(owner,
                        "Class field lowering with direct eval or with cannot preserve lexical visibility");
            }
            String ref = scopes.fresh("class");
            String marker = scopes.fresh("key");
            String instanceKey = scopes.fresh("instance");
            String staticKey = scopes.fresh("static");
            String init = scopes.fresh("initialize");
            String staticInit = scopes.fresh("initializeStatic");
            List<String> keys = new ArrayList<>();
            StringBuilder instance = new StringBuilder();
            StringBuilder statics = new StringBuilder();
            Map<JsNode, String> members = new IdentityHashMap<>();
            List<String> accessorDeclarations = new ArrayList<>();
            Map<String, String> accessorKeys = new HashMap<>();
            StringBuilder extractAccessors = new StringBuilder();
            StringBuilder instanceBrands = new StringBuilder();
            StringBuilder staticBrands = new StringBuilder();
            for (JsNode member : owner.children()) {
                // A private accessor becomes a get or set member keyed by a symbol. A getter and
                // setter of one name share that symbol, so after class creation a single
                // descriptor holds both. The descriptor is deleted from the class or prototype and
                // stored per receiver through the brand initializers.
                if (privateAccessor(member)) {
                    JsNode key = member.child(0);
                    String store = privateStores.get(key);
                    String symbol = accessorKeys.get(store);
                    if (symbol == null) {
                        symbol = scopes.fresh("accessorKey");
                        String descriptor = scopes.fresh("accessorDescriptor");
                        accessorKeys.put(store, symbol);
                        accessorDeclarations.add(symbol + "=Symbol()");
                        accessorDeclarations.add(descriptor);
                        String target = member.attribute("static").equals("true") ? ref : ref + ".prototype";
                        extractAccessors.append(descriptor).append("=Object.getOwnPropertyDescriptor(")
                                .append(target).append(',').append(symbol).append(");delete ")
                                .append(target).append('[').append(symbol).append("];\n");
                        (member.attribute("static").equals("true") ? staticBrands : instanceBrands)
                                .append(privateInit(key, descriptor));
                    }
                    // Only the key is replaced; the get or set keyword and the body render
                    // unchanged.
                    String computed = "[" + symbol + "]";
                    members.put(member, children(member, c -> c == key ? computed : render(c)));
                }
            }
            JsNode constructor = null;
            for (JsNode member : owner.children()) {
                if (member.is("constructorDeclaration")) {
                    constructor = member;
                }
                // A static block's body joins static initialization, in source order with static
                // fields.
                if (member.is("staticBlock")) {
                    statics.append(render(member.child(0)));
                    members.put(member, "");
                }
                if (!member.is("propertyDeclaration")) {
                    continue;
                }
                JsNode key = member.child(0);
                // Private fields initialize their WeakMap entry; anonymous values are named
                // "#name" through the privateName helper.
                if (key.is("privateIdentifier")) {
                    String value = member.children().size() > 1 ? render(member.child(1)) : "void 0";
                    if (member.children().size() > 1 && anonymous(unparenthesized(member.child(1)))) {
                        if (privateName == null) {
                            privateName = scopes.fresh("privateName");
                        }
                        value = privateName + "(" + value + ","
                                + quote("#" + key.attribute("name")) + ")";
                    }
                    (member.attribute("static").equals("true") ? statics : instance)
                            .append(privateInit(key, value));
                    members.put(member, "");
                    continue;
                }
                String property;
                // A computed key must be evaluated during class definition, in order with the
                // other keys. A placeholder static method keyed by `(temp=normalized key, marker)`
                // does this: it saves the key in temp and is itself named by marker, which is
                // deleted after creation.
                if (key.is("computedName")) {
                    property = scopes.fresh("property");
                    keys.add(property);
                    members.put(member, "static [(" + property + "=Reflect.ownKeys({["
                            + render(key.child(0)) + "]:0})[0]," + marker + ")](){}\n");
                } else {
                    property = text(key);
                    if (!property.startsWith("'") && !property.startsWith("\"")
                            && !Character.isDigit(property.charAt(0))) {
                        property = quote(ScopeAnalysis.decode(property));
                    }
                    members.put(member, "");
                }
                if (member.children().size() > 1) {
                    JsNode valueNode = unparenthesized(member.child(1));
                    if (valueNode.is("classExpression") && className(valueNode).isEmpty()) {
                        names.put(valueNode, nameOfKey(property));
                    }
                }
                String value = member.children().size() > 1 ? render(member.child(1)) : "void 0";
                if (member.children().size() > 1 && anonymous(unparenthesized(member.child(1)))) {
                    value = "({[" + property + "]:" + value + "})[" + property + "]";
                }
                (member.attribute("static").equals("true") ? statics : instance)
                        .append(fieldCount > 1 ? define("this", property, value)
                        : "Object.defineProperty(this," + property + ",{value:" + value
                        + ",writable:true,enumerable:true,configurable:true});\n");
            }
            // Brands are placed first, so private accessors are usable by every field initializer
            // and static block.
            instance.insert(0, instanceBrands);
            statics.insert(0, staticBrands);
            // With instance initialization and a user constructor, the call to init is spliced
            // into that constructor.
            if (instance.length() > 0 && constructor != null) {
                JsNode body = constructor.children().stream().filter(n -> n.is("functionBody")).findFirst()
                        .orElseThrow();
                members.put(constructor, initializeConstructor(owner, constructor, body,
                        init + ".call(this);\n", init + ".call(this),"));
            }
            String classText = children(owner, n -> members.containsKey(n) ? members.get(n) : render(n));
            StringBuilder methods = new StringBuilder();
            if (instance.length() > 0) {
                // Synthesized constructor; a derived class calls super before init.
                if (constructor == null) {
                    methods.append(owner.attribute("derived").equals("true")
                            ? "constructor(...args){super(...args);" + init + ".call(this);}"
                            : "constructor(){" + init + ".call(this);}");
                }
                methods.append('[').append(instanceKey).append("](){").append(instance).append("}\n");
            }
            if (statics.length() > 0) {
                methods.append("static [").append(staticKey).append("](){")
                        .append(statics).append("}\n");
            }
            // Generated members go before the last closing brace of the class text.
            classText = classText.substring(0, classText.lastIndexOf('}')) + methods + "}";
            List<String> declarations = new ArrayList<>();
            // One WeakMap per private name declared by this class; nested classes declare their
            // own in their own IIFE.
            for (String store : classStores.get(owner)) {
                declarations.add(store + "=new WeakMap()");
            }
            if (!keys.isEmpty()) {
                declarations.add(marker + "=Symbol()");
            }
            if (instance.length() > 0) {
                declarations.add(instanceKey + "=Symbol()");
                declarations.add(init);
            }
            if (statics.length() > 0) {
                declarations.add(staticKey + "=Symbol()");
                declarations.add(staticInit);
            }
            declarations.addAll(keys);
            declarations.addAll(accessorDeclarations);
            StringBuilder out = new StringBuilder("(()=>{\nlet ").append(String.join(",", declarations));
            out.append(";\nlet ").append(ref).append('=').append(classText).append(";\n");
            out.append(extractAccessors);
            if (!keys.isEmpty()) {
                out.append("delete ").append(ref).append('[').append(marker).append("];\n");
            }
            if (instance.length() > 0) {
                // The instance initializer method is read off the prototype and deleted, so
                // instances never expose it.
                out.append(init).append('=').append(ref).append(".prototype[")
                        .append(instanceKey).append("];delete ")
                        .append(ref).append(".prototype[").append(instanceKey).append("];\n");
            }
            if (statics.length() > 0) {
                out.append(staticInit).append('=').append(ref).append('[').append(staticKey).append("];delete ")
                        .append(ref).append('[').append(staticKey).append("];\n");
            }
            // Only anonymous classes are renamed; otherwise the binding ref would appear as the
            // class name. In STRICT mode the name is defined only while the own name value is a
            // string, so a class's own static name method or accessor stays.
            if (className(owner).isEmpty()) {
                if (nameMode == FunctionNameMode.BEST_EFFORT) {
                    out.append(FunctionNames.inferredStatement(ref, effectiveName, nameMode));
                } else {
                    out.append("if(typeof Object.getOwnPropertyDescriptor(").append(ref).append(",\"name\").value===\"string\")Object.defineProperty(")
                            .append(ref).append(",\"name\",{value:").append(effectiveName).append(",configurable:true});\n");
                }
            }
            // Static initialization runs last, after naming, with the class as this.
            if (statics.length() > 0) {
                out.append(staticInit).append(".call(").append(ref).append(");\n");
            }
            return out.append("return ").append(ref).append(";})()").toString();
        }

        /**
         * True for values that JavaScript names from their context: arrow functions, and class or
         * function expressions without a name of their own.
         */
        private boolean anonymous(JsNode node) {
            return node.is("arrowFunction") || node.is("classExpression") && className(node).isEmpty()
                    || node.is("functionExpression")
                    && node.children().stream().noneMatch(n -> n.is("identifier"));
        }

        /**
         * Rebuilds the body text. Source between children is copied verbatim, and each child is
         * re-rendered. The insertion lands at position, before the first child starting at or
         * after it, or after the last child. With position at the end of `super();`, the insertion
         * directly follows that statement, ahead of the whitespace before the next one.
         */
        private String spliceBody(JsNode body, int position, String insertion) {
            StringBuilder result = new StringBuilder();
            int cursor = body.range().start();
            boolean inserted = false;
            for (JsNode child : body.children()) {
                if (!inserted && position <= child.range().start()) {
                    result.append(program.source(), cursor, position).append(insertion);
                    cursor = position;
                    inserted = true;
                }
                result.append(program.source(), cursor, child.range().start())
                        .append(render(child));
                cursor = child.range().end();
            }
            if (!inserted) {
                result.append(program.source(), cursor, position).append(insertion);
                cursor = position;
            }
            return result.append(program.source(), cursor, body.range().end()).toString();
        }
    }
}
