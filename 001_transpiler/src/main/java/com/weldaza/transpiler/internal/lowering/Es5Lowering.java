/*
 * Translates a parsed program into ES5 text in a chain of stages, where each stage re-parses the
 * text the previous stage produced. The nested printer walks the tree and rewrites functions,
 * arrows, classes, templates, spreads, destructuring declarations, for-of loops and super access
 * into ES5 expressions, while keeping an enclosing function context, class context, constructor
 * flag and receiver in mutable fields that it saves and restores around every function and class
 * it enters. Runtime support code is emitted once per purpose under a fresh name and appended
 * after the program text, together with the tagged-template cache variables. Forms it cannot
 * express faithfully are rejected through program.fail instead of being approximated.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.FunctionNameMode;
import com.weldaza.transpiler.JavaScriptTarget;
import com.weldaza.transpiler.TranspileOptions;
import com.weldaza.transpiler.internal.emit.FunctionNames;
import com.weldaza.transpiler.internal.emit.ScopedJavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.internal.js.StringLiterals;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Lowers ES2015 syntax that has a faithful ES5 library expansion. */
public final class Es5Lowering implements LoweringPass {
  /**
   * Supplies the function-name mode handed to each printer and the lexical mode handed to the
   * lexical stage.
   */
  private final TranspileOptions options;

  /**
   * Uses builder defaults with only the target set to ES5, so the name and lexical modes are
   * whatever the builder picks when nothing is given.
   */
  public Es5Lowering() {
    this(TranspileOptions.builder().target(JavaScriptTarget.ES5).build());
  }

  public Es5Lowering(TranspileOptions options) {
    this.options = options;
  }

  @Override
  public String lower(JsProgram program) {
    // Order matters: syntax is rewritten first, then RegularLowering runs on a fresh parse, and a
    // second printer pass rewrites whatever that output still holds. Let/const handling follows,
    // and generators come last. Every stage parses the previous text again, so each printer's
    // token ranges and program.source() substrings line up with the text it is actually reading.
    String syntax = new Printer(program, options.functionNames()).print();
    JsProgram regular = JsProgram.parse(program.sourceName(), syntax);
    String expressions = new RegularLowering(true).lower(regular);
    String finalSyntax = new Printer(JsProgram.parse(program.sourceName(), expressions),
        options.functionNames()).print();
    String lexical =
        new Es5LexicalLowering(options.lexicalMode())
            .lower(JsProgram.parse(program.sourceName(), finalSyntax));
    return new GeneratorLowering().lower(JsProgram.parse(program.sourceName(), lexical));
  }

  /**
   * render is the single entry point the base printer calls for every node. The overrides either
   * return replacement text or fall through to super.render, so every rewrite composes with the
   * normal printing of child nodes.
   */
  private static final class Printer extends ScopedJavaScriptPrinter {
    /**
     * One context exists per function being printed. The parent chain lets an arrow climb to its
     * nearest non-arrow function to borrow that function's this, arguments and new.target. Capture
     * names are reserved with scopes.fresh when the context is created, but a capture is emitted
     * only if the matching uses flag gets set while the body prints.
     */
    private static final class FunctionContext {
      final boolean arrow;
      final FunctionContext parent;
      final String thisName, argumentsName;
      /**
       * lazyThis makes the captured this a function that re-reads the receiver each time it is
       * called, so arrows inside a derived constructor see the instance as it stands at call time,
       * not as it stood on entry.
       */
      boolean usesThis, usesArguments, lazyThis;
      boolean usesTarget;
      boolean generator;
      /**
       * Becomes the function's emitted name whenever new.target or a constructor guard needs to
       * test this instanceof the function.
       */
      String targetName;

      FunctionContext(boolean arrow, FunctionContext parent, ScopeAnalysis scopes) {
        this.arrow = arrow;
        this.parent = parent;
        thisName = scopes.fresh("this");
        argumentsName = scopes.fresh("arguments");
      }
    }

    /**
     * Per-class state. base is the fresh parameter name that binds the superclass inside the class
     * wrapper. instance is the fresh variable that holds a derived constructor's object once
     * super() has run. fields names the instance-field initializer and is only filled in after all
     * members have been printed.
     */
    private static final class ClassContext {
      final String name, base, instance;
      final boolean derived;
      /**
       * Tracks whether the member being printed is static. super lookups use it to start from base
       * itself or from base.prototype.
       */
      boolean statik;
      String fields;

      ClassContext(String name, String base, String instance, boolean derived) {
        this.name = name;
        this.base = base;
        this.instance = instance;
        this.derived = derived;
      }
    }

    /**
     * Maps each child node to its parent by identity and is filled once, before printing starts.
     * It lets render look upward through parentheses, for example to see whether a super member is
     * an assignment target or which variable names an anonymous class.
     */
    private final Map<JsNode, JsNode> parents = new IdentityHashMap<>();
    /**
     * Holds two kinds of entries: purpose to fresh name, and fresh name to full function source.
     * print emits only the values that begin with "function ", and the LinkedHashMap keeps them in
     * first-use order.
     */
    private final Map<String, String> helpers = new LinkedHashMap<>();
    /**
     * null while printing top-level code. The constructor, receiver and home fields beside it
     * describe the class constructor currently being printed, if there is one.
     */
    private FunctionContext function;
    private ClassContext home;
    private boolean constructor;
    private String receiver;
    /**
     * One variable per tagged-template site. It is declared once at the end of the program, so the
     * frozen strings object is built on the first evaluation and reused after that.
     */
    private final List<String> templateCaches = new ArrayList<>();
    private final FunctionNameMode nameMode;

    Printer(JsProgram program, FunctionNameMode mode) {
      super(program);
      this.nameMode = mode;
      // Must finish before print, since render reads parents during printing.
      index(program.root());
    }

    private void index(JsNode node) {
      for (JsNode child : node.children()) {
        parents.put(child, node);
        index(child);
      }
    }

    /**
     * Memoized by purpose: the first call reserves a fresh name and records "function " + name +
     * body. Later calls with the same purpose return that name and ignore their body argument.
     * body must therefore start with the parameter list.
     */
    private String helper(String purpose, String body) {
      String name = helpers.get(purpose);
      if (name == null) {
        name = scopes.fresh(purpose);
        helpers.put(purpose, name);
        helpers.put(name, "function " + name + body);
      }
      return name;
    }

    @Override
    public String print() {
      // Every capture and fresh name introduced here relies on static name resolution, so a
      // program whose scopes are dynamic is refused before anything is printed.
      if (scopes.dynamic())
        program.fail(program.root(), "ES5 lowering with direct eval or with is not supported");
      String result = super.print();
      // The caches are declared after the program text. Because var hoists, they still exist,
      // holding undefined, when a template site first runs.
      if (!templateCaches.isEmpty())
        result += "\nvar " + String.join(",", templateCaches) + ";";
      // Helpers are function declarations appended after the program. Hoisting makes them callable
      // from any point in the text above them.
      for (Map.Entry<String, String> entry : helpers.entrySet())
        if (entry.getValue().startsWith("function "))
          result += "\n" + entry.getValue();
      return result;
    }

    /**
     * Calls through Function.prototype.apply.call, so it works even when the callable has its own
     * apply property. For example, apply("f","o","a") gives Function.prototype.apply.call(f,o,a).
     */
    private String apply(String callable, String owner, String args) {
      return "Function.prototype.apply.call(" + callable + "," + owner + "," + args + ")";
    }

    /**
     * Uses defineProperty instead of assignment, so an inherited setter is never triggered and the
     * property comes out writable, enumerable and configurable.
     */
    private String define(String object, String key, String value) {
      return "Object.defineProperty(" + object + "," + key + ",{value:" + value
          + ",writable:true,enumerable:true,configurable:true})";
    }

    private String array(String value) {
      return array(value, "void 0");
    }

    /**
     * The helper turns any iterable into a real array. When limit is a number it stops after that
     * many steps and calls the iterator's return method if the iterator was not exhausted. void 0
     * means read everything. Without Symbol.iterator it falls back to slicing real arrays and
     * splitting strings, and anything else throws TypeError.
     */
    private String array(String value, String limit) {
      String name =
          helper(
              "array",
              "(value,limit){var result=[],iterator,step,method,done=false;if(value==null)throw new TypeError('Not iterable');method=typeof Symbol!=='undefined'&&Symbol.iterator&&value[Symbol.iterator];"
                  + "if(method){iterator=Function.prototype.call.call(method,value);try{while(limit===void 0||result.length<limit){step=iterator.next();if(step.done){done=true;break;}result.push(step.value);}}finally{if(!done&&iterator.return!=null)Function.prototype.call.call(iterator.return,iterator);}return result;}"
                  + "if(Object.prototype.toString.call(value)==='[object Array]')return Array.prototype.slice.call(value,0,limit);"
                  + "if(typeof value==='string'){for(var i=0;i<value.length;i++){var c=value.charCodeAt(i);if(c>=55296&&c<=56319&&i+1<value.length&&value.charCodeAt(i+1)>=56320&&value.charCodeAt(i+1)<=57343)result.push(value.charAt(i)+value.charAt(++i));else result.push(value.charAt(i));}return result;}"
                  + "throw new TypeError('Not iterable');}");
      return name + "(" + value + "," + limit + ")";
    }

    /**
     * Mirrors property-key conversion: symbols stay as they are and every other value goes through
     * String. Computed names therefore become one key expression that is evaluated once.
     */
    private String propertyKey(String value) {
      String name =
          helper("key", "(value){return typeof value==='symbol'?value:String(value);}");
      return name + "(" + value + ")";
    }

    /**
     * Quoted or numeric names go through literal, so a key of 0b11 becomes 3. Plain identifiers
     * have their escapes decoded and are then quoted, so the result can always sit inside brackets
     * or a defineProperty call.
     */
    private String key(JsNode node) {
      if (node.is("computedName")) return propertyKey(render(node.child(0)));
      String raw = text(node);
      return raw.startsWith("'") || raw.startsWith("\"") || Character.isDigit(raw.charAt(0))
          ? literal(raw)
          : quote(ScopeAnalysis.decode(raw));
    }

    /**
     * Numeric separators are removed, and binary or octal prefixes are converted to decimal
     * through BigInteger, since ES5 has neither. For example, "0b1_01" becomes "0b101" and then
     * "5". Any other number text passes through unchanged. Strings are decoded and then re-emitted
     * with double quotes.
     */
    private String literal(String raw) {
      if (!raw.startsWith("'") && !raw.startsWith("\"")) {
        String number = raw.replace("_", "");
        if (number.startsWith("0b") || number.startsWith("0B"))
          return new BigInteger(number.substring(2), 2).toString();
        if (number.startsWith("0o") || number.startsWith("0O"))
          return new BigInteger(number.substring(2), 8).toString();
        return number;
      }
      return escape(StringLiterals.decode(raw));
    }

    private String escape(String value) {
      StringBuilder out = new StringBuilder("\"");
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        if (c == '"' || c == '\\') out.append('\\').append(c);
        else if (c < 0x20 || c == '\u2028' || c == '\u2029')
          out.append(String.format("\\u%04x", (int) c));
        else out.append(c);
      }
      return out.append('"').toString();
    }

    private boolean function(JsNode n) {
      return n.is("functionDeclaration") || n.is("functionExpression") || n.is("arrowFunction");
    }

    /**
     * Returns the first direct child of the given kind, or null if there is none.
     */
    private JsNode part(JsNode n, String kind) {
      for (JsNode c : n.children())
        if (c.is(kind)) return c;
      return null;
    }

    /**
     * Checks run in a fixed order, and the first match wins. Function and class nodes are caught
     * before any generic handling, so their bodies always print inside their own context.
     */
    @Override
    protected String render(JsNode n) {
      if (function(n)) return function(n, null, false);
      if (n.is("classDeclaration") || n.is("classExpression")) return clazz(n);
      if (n.is("thisExpression")) return thisValue();
      // new.target is resolved in the nearest non-arrow function and emitted as an instanceof test
      // on that function's name. Setting usesTarget forces the function to carry targetName as its
      // name. At top level no function exists, so the base printer handles the node.
      if (n.is("newTargetExpression") && function != null) {
        // An arrow reads the new.target of the function around it.
        FunctionContext owner = function;
        while (owner.arrow && owner.parent != null) owner = owner.parent;
        owner.usesTarget = true;
        return "(this instanceof "
            + owner.targetName
            + "?this.constructor:void 0)";
      }
      // Applies only to return statements of a derived class constructor itself, because printing
      // any nested non-arrow function clears constructor. The helper returns object results as
      // they are, turns undefined into the instance, and throws on primitives or when super() was
      // never called.
      if (n.is("returnStatement")
          && constructor
          && home != null
          && home.derived
          && (function == null || !function.arrow)) {
        String finish = helper("returnThis",
            "(value,instance){if(value!==null&&(typeof value==='object'||typeof value==='function'))return value;if(value!==void 0)throw new TypeError('Derived constructor returned a primitive');if(instance===void 0)throw new ReferenceError('Super constructor has not been called');return instance;}");
        return "return " + finish + "(" + (n.children().isEmpty() ? "void 0" : render(n.child(0)))
            + "," + home.instance + ");";
      }
      // When the name resolves in the scope of the nearest function-like owner of this node, a
      // real binding called arguments exists there and is printed unchanged. Otherwise the
      // reference is redirected to the captured arguments of the nearest non-arrow function.
      if (n.is("identifier") && text(n).equals("arguments") && function != null && function.arrow) {
        if (scopes.scope(n).resolve("arguments") == scopes.scope(functionOwner(n)))
          return super.render(n);
        FunctionContext owner = function;
        while (owner.arrow && owner.parent != null) owner = owner.parent;
        // Arrows at top level have no enclosing function whose arguments could be captured.
        if (owner.arrow)
          program.fail(n, "ES5 cannot capture top-level arguments in an arrow");
        owner.usesArguments = true;
        return owner.argumentsName;
      }
      if ((n.is("identifier") || n.is("propertyName")) && text(n).contains("\\u{")
          && !text(n).startsWith("'") && !text(n).startsWith("\"")) return ScopeAnalysis.decode(text(n));
      if ((n.is("stringLiteral") || n.is("numericLiteral")
          || (n.is("propertyName") && (text(n).startsWith("'") || text(n).startsWith("\"")
          || Character.isDigit(text(n).charAt(0)))))) {
        return literal(text(n));
      }
      // Emits a BigInt call on the digit string. Underscores and the trailing n are removed, so
      // 1_000n becomes BigInt("1000").
      if (n.is("bigintLiteral"))
        return "BigInt("
            + quote(text(n).replace("_", "").replaceFirst("n$", ""))
            + ")";
      if (n.is("taggedTemplateExpression")) return taggedTemplate(n);
      if (n.is("templateLiteral")) return template(n);
      if (n.is("objectLiteral")) return object(n);
      // Only arrays with a spread are rebuilt. Other array literals, holes included, go through
      // the base printer unchanged.
      if (n.is("arrayLiteral")
          && n.children().stream().anyMatch(c -> c.is("spreadElement")))
        return spreadArray(n);
      if (n.is("argumentsExpression") && n.child(0).is("superExpression"))
        return superCall(n);
      // super.m(args) is called through apply with the current this as receiver, so the method
      // found on the parent prototype runs against the derived object.
      if (n.is("argumentsExpression")
          && n.child(0).is("memberExpression")
          && n.child(0).child(0).is("superExpression"))
        return apply(superMember(n.child(0)), thisValue(), arguments(n.child(1)));
      // Climbs through parentheses to find the real parent. When the member is assigned to or
      // updated, the write has to go through the reference object's value accessor; a plain read
      // goes through superGet.
      if (n.is("memberExpression") && n.child(0).is("superExpression")) {
        JsNode ref = n, p = parents.get(ref);
        while (p != null && p.is("parenthesizedExpression")) {
          ref = p;
          p = parents.get(ref);
        }
        if (p != null
            && ((p.is("assignmentExpression") && p.child(0) == ref) || p.is("updateExpression")))
          return superReference(n) + ".value";
        return superMember(n);
      }
      // Calls with a spread argument become apply calls, except inside an optional chain, which
      // the base printer keeps. For a member callee, the object is evaluated once into a temporary
      // that serves both as lookup base and receiver. For example, o.f(...a) becomes (t=o, apply
      // of t["f"] with t and the concatenated arguments).
      if (n.is("argumentsExpression") && hasSpread(n.child(1)) && !optionalChain(n.child(0))) {
        JsNode callee = unwrap(n.child(0));
        String args = arguments(n.child(1));
        if (callee.is("memberExpression")) {
          String owner = temporary();
          String property =
              callee.child(1).is("propertyName") ? key(callee.child(1)) : render(callee.child(1));
          return "(" + owner + "=" + render(callee.child(0)) + "," + apply(owner + "[" + property + "]", owner, args) + ")";
        }
        return apply(render(n.child(0)), "void 0", args);
      }
      // Spread in new: bind.apply with null placed first as the bound this produces a bound
      // constructor, and applying new to it passes the concatenated arguments.
      if (n.is("newExpression") && n.children().size() > 1 && hasSpread(n.child(1)))
        return "new (Function.prototype.bind.apply("
            + render(n.child(0))
            + ",[null].concat("
            + arguments(n.child(1))
            + ")))()";
      if (n.is("variableStatement")) return variables(n);
      // Only destructuring declarations are expanded. Pattern assignments to existing names are
      // refused.
      if (n.is("assignmentExpression")
          && (unwrap(n.child(0)).is("objectLiteral") || unwrap(n.child(0)).is("arrayLiteral")))
        program.fail(n, "ES5 destructuring assignment is not supported; use a binding declaration");
      // Labels are collected and handed to loop so they end up on the inner for statement of the
      // for-of expansion, not on the wrapping block. For a:b:for(x of y) the labels are "a:b:". A
      // label chain over anything else falls through to the base printer.
      if (n.is("forStatement")) return loop(n, "");
      if (n.is("labelledStatement")) {
        JsNode loop = n;
        String labels = "";
        for (; loop.is("labelledStatement"); loop = loop.child(0))
          labels += loop.attribute("name") + ":";
        if (loop.is("forStatement")) return loop(loop, labels);
      }
      // Inside a generator, the catch parameter is replaced by a fresh name and the original name
      // is rebound with let as the first statement of the block. substring(1) drops the rendered
      // block's opening brace so the let can be placed in front of its contents.
      if (n.is("tryStatement") && function != null && function.generator) {
        for (int i = 1; i < n.children().size(); i++)
          if (n.child(i).is("identifier")) {
            JsNode binding = n.child(i), block = n.child(i + 1);
            String caught = scopes.fresh("catch");
            return children(
                n,
                c ->
                    c == binding
                        ? caught
                        : c == block
                            ? "{let "
                                + text(binding)
                                + "="
                                + caught
                                + ";"
                                + render(block).substring(1)
                            : render(c));
          }
      }
      if (n.is("tryStatement")) for (JsNode child : n.children())
        if (child.is("objectBinding") || child.is("arrayBinding"))
          program.fail(child, "ES5 destructured catch bindings are not supported");
      return super.render(n);
    }

    /**
     * Follows the left spine of member, call and parenthesized nodes, and reports true as soon as
     * an optional member appears anywhere along it.
     */
    private boolean optionalChain(JsNode n) {
      while (n.is("memberExpression")
          || n.is("argumentsExpression")
          || n.is("optionalMemberExpression")
          || n.is("parenthesizedExpression")) {
        if (n.is("optionalMemberExpression")) return true;
        n = n.child(0);
      }
      return false;
    }

    /**
     * Returns the nearest ancestor that is a function or has a parameters child, such as a method.
     * It returns the program root when there is none.
     */
    private JsNode functionOwner(JsNode n) {
      for (JsNode p = parents.get(n); p != null; p = parents.get(p))
        if (function(p) || part(p, "parameters") != null) return p;
      return program.root();
    }

    private JsNode unwrap(JsNode n) {
      for (; n.is("parenthesizedExpression"); n = n.child(0))
        ;
      return n;
    }

    /**
     * Inside an arrow, marks the nearest non-arrow function as capturing this and returns that
     * capture, which is called when lazyThis is set. Elsewhere it returns the receiver expression
     * if one is active, as in a derived constructor, or plain this.
     */
    private String thisValue() {
      if (function != null && function.arrow) {
        FunctionContext owner = function;
        while (owner.arrow && owner.parent != null) owner = owner.parent;
        owner.usesThis = true;
        return owner.thisName + (owner.lazyThis ? "()" : "");
      }
      return receiver == null ? "this" : receiver;
    }

    /**
     * Prints any function-like node. name overrides the emitted name, and method says it is a
     * class or object member, which changes home handling, strict mode and the constructor guard.
     * The context fields are swapped for the duration of the call and restored before it returns.
     */
    private String function(JsNode n, String name, boolean method) {
      JsNode params = part(n, "parameters"), body = n.child(n.children().size() - 1);
      FunctionContext old = function, current = new FunctionContext(n.is("arrowFunction"), old, scopes);
      function = current;
      JsNode functionId = n.is("arrowFunction") ? null : part(n, "identifier");
      current.generator = n.attribute("generator").equals("true");
      // Name precedence: an explicit non-empty name, then the function's own identifier, then a
      // fresh name, so that instanceof tests always have a binding to refer to.
      current.targetName = name != null && !name.isEmpty() ? name : functionId != null ? text(functionId) : scopes.fresh("function");
      ClassContext oldHome = home;
      boolean oldConstructor = constructor;
      String oldReceiver = receiver;
      // True only for a constructor printed while a receiver is set, which means a derived
      // constructor. Its arrows then read the instance lazily, because the instance only exists
      // after super().
      current.lazyThis = method && n.is("constructorDeclaration") && oldReceiver != null;
      // A plain nested function cannot use super, so it loses the class context, while arrows and
      // methods keep it.
      if (!current.arrow && !method) home = null;
      // Only the constructor itself keeps the constructor's state; an object-literal method has
      // its own this and return.
      if (!current.arrow && !n.is("constructorDeclaration")) {
        constructor = false;
        receiver = null;
      }
      List<String> signature = new ArrayList<>();
      StringBuilder prefix = new StringBuilder();
      boolean optional = false;
      // When any parameter is a pattern, a rest, or has a default, every parameter is read from
      // arguments in the body instead. The signature keeps placeholders only up to the first
      // default or rest, so length stays the same. For (a, b=1, ...c) the signature has one
      // placeholder, and the prefix reads arguments[0], arguments[1] with an undefined check, and
      // slices from index 2.
      boolean nonSimple =
          params.children().stream()
              .anyMatch(
                  parameter ->
                      !parameter.child(0).is("identifier")
                          || parameter.attribute("rest").equals("true")
                          || part(parameter, "parameterInitializer") != null);
      // Parameters become let bindings inside the body, so clashes with names bound in the body
      // cannot be represented and are refused first.
      if (nonSimple) checkParameterEnvironment(params, body);
      for (int i = 0; i < params.children().size(); i++) {
        JsNode p = params.child(i), binding = p.child(0), init = part(p, "parameterInitializer");
        boolean rest = p.attribute("rest").equals("true");
        optional |= rest || init != null;
        if (nonSimple) {
          String value = scopes.fresh("parameter");
          if (!optional) signature.add(scopes.fresh("argument"));
          prefix
              .append("var ")
              .append(value)
              .append('=')
              .append(rest ? "Array.prototype.slice.call(arguments," + i + ")" : "arguments[" + i + "]")
              .append(';');
          if (init != null)
            prefix
                .append("if(")
                .append(value)
                .append("===void 0)")
                .append(value)
                .append('=')
                .append(render(init.child(0)))
                .append(';');
          List<String> declarations = new ArrayList<>();
          binding(binding, value, declarations);
          // binding produced name=value pieces in evaluation order. They are declared with let so
          // the lexical stage later scopes them like parameters.
          prefix.append("let ").append(String.join(",", declarations)).append(';');
        } else signature.add(render(binding));
      }
      // An expression-bodied arrow becomes a block that returns its expression.
      String rendered = body.is("functionBody") ? super.render(body) : "{return " + render(body) + ";}";
      // Every insert goes at position 0, so the final order is the strict directive, then the
      // arguments capture, then the this capture, then parameter setup.
      if (current.usesThis)
        prefix.insert(0, "var " + current.thisName + "=" + (current.lazyThis ? "function(){return " + oldReceiver + ";}" : "this") + ";");
      if (current.usesArguments) prefix.insert(0, "var " + current.argumentsName + "=arguments;");
      if (method && home != null) prefix.insert(0, "'use strict';");
      // The body is saved before the prefix is inserted so that a generator with complex
      // parameters can run its parameter setup outside the inner generator.
      boolean generatorParameters = n.attribute("generator").equals("true") && nonSimple;
      String generatorBody = rendered;
      rendered = insert(body, rendered, prefix.toString());
      String functionName = name;
      if (functionName == null) {
        JsNode id = n.is("arrowFunction") ? null : part(n, "identifier");
        functionName = id == null ? "" : render(id);
      }
      if (current.usesTarget) functionName = current.targetName;
      // Arrows and ordinary methods must throw when invoked with new, but constructors, accessors
      // and generators are left out. The guard tests this instanceof the function, so the function
      // needs a name: targetName if new.target already claimed one, otherwise a fresh callable
      // name.
      boolean nonConstructible =
          !n.attribute("generator").equals("true")
              && (current.arrow
                  || (method
                      && !n.is("constructorDeclaration")
                      && (!n.is("objectMember") || accessor(n).isEmpty())));
      if (nonConstructible) {
        functionName = current.usesTarget ? current.targetName : scopes.fresh("callable");
        rendered =
            insert(
                body,
                rendered,
                "if(this instanceof " + functionName + ")throw new TypeError('Function is not a constructor');");
      }
      String result =
          "function "
              + (n.attribute("generator").equals("true") ? "*" : "")
              + functionName
              + "("
              + String.join(",", signature)
              + ")"
              + rendered;
      // A generator with complex parameters becomes a plain function that evaluates its parameters
      // immediately and then runs an inner generator over the original body with the same this and
      // arguments. Defaults and destructuring errors therefore happen at call time, not on the
      // first next().
      if (generatorParameters) {
        if (functionName.isEmpty()) functionName = scopes.fresh("generatorFunction");
        result = "function " + functionName + "(" + String.join(",", signature) + "){if(this instanceof " + functionName + ")throw new TypeError('Generator is not a constructor');" + prefix + "return (function*()" + generatorBody + ").apply(this,arguments);}";
      }
      function = old;
      home = oldHome;
      constructor = oldConstructor;
      receiver = oldReceiver;
      // Arrows bind the outer this. An outermost arrow that uses this is also wrapped in an
      // immediately called function that receives this under the capture name, since no enclosing
      // function exists to hold that variable.
      if (current.arrow) {
        result = "(" + result + ").bind(this)";
        if (old == null && current.usesThis)
          result = "(function(" + current.thisName + "){return " + result + ";})(this)";
      }
      // Expressions are parenthesized so the function keyword can never start a statement.
      // Declarations and member values print bare.
      return n.is("functionDeclaration") ? result : method ? result : "(" + result + ")";
    }

    /**
     * Fails when a name bound by a parameter is also bound anywhere in the body, or when a default
     * initializer mentions any name bound in the body. Both cases would mix the single let scope
     * this lowering creates.
     */
    private void checkParameterEnvironment(JsNode parameters, JsNode body) {
      Set<String> names = new HashSet<>();
      collectBodyBindings(body, names);
      for (JsNode parameter : parameters.children()) {
        List<String> parameterNames = new ArrayList<>();
        bindingNames(parameter.child(0), parameterNames);
        for (String name : parameterNames)
          if (names.contains(name))
            program.fail(
                parameter,
                "ES5 non-simple parameter redeclared in the function body requires a separate parameter environment");
        for (JsNode c : parameter.children())
          if (c.is("parameterInitializer")) checkDefaultReferences(c, names);
      }
    }

    /**
     * Nested function declarations contribute their own name but not their contents. Other nested
     * functions are skipped completely, and every other node contributes its bindingName attribute
     * when it has one.
     */
    private void collectBodyBindings(JsNode n, Set<String> names) {
      if (n.is("functionDeclaration")) {
        JsNode id = part(n, "identifier");
        if (id != null) names.add(ScopeAnalysis.decode(text(id)));
        return;
      }
      if (function(n)) return;
      if (!n.attribute("bindingName").isEmpty()) names.add(n.attribute("bindingName"));
      for (JsNode child : n.children()) collectBodyBindings(child, names);
    }

    /**
     * Visits every identifier under the initializer, including those in nested functions, and
     * compares decoded names.
     */
    private void checkDefaultReferences(JsNode n, Set<String> names) {
      if (n.is("identifier") && names.contains(ScopeAnalysis.decode(text(n))))
        program.fail(
            n,
            "ES5 parameter defaults referencing a name declared in the function body require a separate parameter environment");
      for (JsNode c : n.children()) checkDefaultReferences(c, names);
    }

    /**
     * Offset 1 points just past the opening brace. Leading string-literal statements are
     * directives, so the offset moves past each rendered directive and the prefix goes after them,
     * which keeps a 'use strict' directive working.
     */
    private String insert(JsNode body, String rendered, String prefix) {
      if (prefix.isEmpty()) return rendered;
      int offset = 1;
      if (body.is("functionBody"))
        for (JsNode statement : body.children()) {
          if (statement.is("expressionStatement") && statement.child(0).is("stringLiteral")) {
            String directive = render(statement);
            offset = rendered.indexOf(directive, offset) + directive.length();
          } else break;
        }
      return rendered.substring(0, offset)
          + (offset == 1 ? "" : ";")
          + prefix
          + rendered.substring(offset);
    }

    /**
     * Rebuilds the strings array from source text between the backticks (start+1 to end-1), cut at
     * each interpolation. The call receives the cached frozen strings object followed by the
     * rendered substitutions, so the tag always gets the same object for this site.
     */
    private String taggedTemplate(JsNode n) {
      JsNode literal = n.child(1);
      List<String> raw = new ArrayList<>(), cooked = new ArrayList<>();
      int cursor = literal.range().start() + 1;
      for (JsNode expression : literal.children()) {
        int begin = interpolationStart(expression, cursor);
        templatePart(program.source().substring(cursor, begin), raw, cooked);
        cursor = interpolationEnd(expression);
      }
      templatePart(program.source().substring(cursor, literal.range().end() - 1), raw, cooked);
      String cache = scopes.fresh("template");
      templateCaches.add(cache);
      String make =
          helper(
              "templateObject",
              "(cooked,raw){Object.freeze(raw);Object.defineProperty(cooked,'raw',{value:raw});return Object.freeze(cooked);}");
      List<String> args = new ArrayList<>();
      args.add(
          "("
              + cache
              + "||("
              + cache
              + "="
              + make
              + "(["
              + String.join(",", cooked)
              + "],["
              + String.join(",", raw)
              + "])))");
      for (JsNode expression : literal.children()) args.add(render(expression));
      JsNode tag = unwrap(n.child(0));
      // A super member used as a tag is called through apply with the current this, as in super
      // method calls.
      if (tag.is("memberExpression") && tag.child(0).is("superExpression"))
        return apply(superMember(tag), thisValue(), "[" + String.join(",", args) + "]");
      return render(n.child(0)) + "(" + String.join(",", args) + ")";
    }

    /**
     * Finds the first "${" template token that starts at or after the cursor and ends before the
     * expression. Its start is where the preceding literal text ends.
     */
    private int interpolationStart(JsNode expression, int cursor) {
      for (Token token : program.tokens())
        if (token.range().start() >= cursor
            && token.range().end() <= expression.range().start()
            && token.kind() == TokenKind.TEMPLATE
            && token.text().equals("${")) return token.range().start();
      throw new IllegalStateException("Missing template interpolation delimiter");
    }

    /**
     * Returns the end of the first "}" template token after the expression, which is where the
     * next literal text begins.
     */
    private int interpolationEnd(JsNode expression) {
      for (Token token : program.tokens())
        if (token.range().start() >= expression.range().end()
            && token.kind() == TokenKind.TEMPLATE
            && token.text().equals("}")) return token.range().end();
      throw new IllegalStateException("Missing template interpolation terminator");
    }

    /**
     * Line breaks are normalized to \n before both forms are built. Raw keeps the text verbatim
     * with backslashes, while cooked decodes escapes. A cooked part becomes undefined when the
     * escape is a digit form not allowed in templates, or when decoding throws.
     */
    private void templatePart(String value, List<String> raw, List<String> cooked) {
      value = value.replace("\r\n", "\n").replace('\r', '\n');
      raw.add(escape(value));
      for (int i = 0; i < value.length(); i++)
        if (value.charAt(i) == '\\' && i + 1 < value.length()) {
          i++;
          char c = value.charAt(i);
          // For example, the text \1 or \01 gives void 0 for cooked, while \0 not followed by a
          // digit decodes normally.
          if ((c >= '1' && c <= '9') || (c == '0' && i + 1 < value.length() && Character.isDigit(value.charAt(i + 1)))) {
            cooked.add("void 0");
            return;
          }
        }
      try {
        cooked.add(escape(StringLiterals.decode("\"" + value + "\"")));
      } catch (RuntimeException failure) {
        cooked.add("void 0");
      }
    }

    /**
     * Builds ("" + part.concat(expr) + ...). For `a${x}b` this gives ("" + "a".concat(x) + "b").
     * String.prototype.concat converts each substitution with ToString, as template substitution
     * does, whereas + alone would first apply ToPrimitive with the default hint.
     */
    private String template(JsNode n) {
      StringBuilder result = new StringBuilder("(\"\"");
      int cursor = n.range().start() + 1;
      for (JsNode expression : n.children()) {
        int begin = interpolationStart(expression, cursor);
        result
            .append('+')
            .append(
                escape(
                    StringLiterals.decode(
                        "\""
                            + program.source().substring(cursor, begin).replace("\r\n", "\n").replace('\r', '\n')
                            + "\"")));
        result.append(".concat(").append(render(expression)).append(')');
        cursor = interpolationEnd(expression);
      }
      result
          .append('+')
          .append(
              escape(
                  StringLiterals.decode(
                      "\""
                          + program.source().substring(cursor, n.range().end() - 1).replace("\r\n", "\n").replace('\r', '\n')
                          + "\"")));
      return result.append(')').toString();
    }

    /**
     * Without computed keys or spreads, an ES5 literal is enough. Accessors keep literal get/set
     * syntax by cutting the parameter list and body out of the rendered function, so get x(){...}
     * becomes get "x"(){...}.
     */
    private String object(JsNode n) {
      boolean computed =
          n.children().stream()
              .anyMatch(c -> c.child(0).is("computedName") || c.attribute("spread").equals("true"));
      if (!computed) {
        List<String> members = new ArrayList<>();
        for (JsNode m : n.children()) {
          JsNode params = part(m, "parameters");
          String property = key(m.child(0));
          if (params != null) {
            String accessor = accessor(m);
            if (accessor.isEmpty()) members.add(property + ":" + function(m, "", true));
            else {
              String fn = function(m, "", true);
              members.add(
                  accessor + " " + property + fn.substring(fn.indexOf('(')));
            }
          } else
            members.add(
                property
                    + ":"
                    + (m.children().size() == 1
                        ? ScopeAnalysis.decode(text(m.child(0)))
                        : render(m.child(1))));
        }
        return "{" + String.join(",", members) + "}";
      }
      // With computed keys or spreads, the object is built in a comma expression on a temporary,
      // one member at a time in source order. Keys and spreads are therefore evaluated in order.
      // {[k]:1} becomes (t={}, defineProperty of t at key(k), t).
      String value = temporary();
      StringBuilder out = new StringBuilder("(").append(value).append("={}");
      for (JsNode m : n.children()) {
        if (m.attribute("spread").equals("true")) {
          // Copies the source's own enumerable string and symbol keys with defineProperty, and
          // skips a null or undefined source.
          String spread =
              helper(
                  "spread",
                  "(target,source){if(source==null)return target;var keys=Object.keys(Object(source));if(typeof Object.getOwnPropertySymbols==='function')keys=keys.concat(Object.getOwnPropertySymbols(source));"
                      + "for(var i=0;i<keys.length;i++){var k=keys[i];if(Object.prototype.propertyIsEnumerable.call(source,k))Object.defineProperty(target,k,{value:source[k],writable:true,enumerable:true,configurable:true});}return target;}");
          out.append(',').append(spread).append('(').append(value).append(',').append(render(m.child(0))).append(')');
          continue;
        }
        String property = key(m.child(0)), accessor = accessor(m);
        // In a literal, __proto__: value sets the prototype, but defineProperty would create an
        // own property instead, so that combination is refused.
        if (!m.child(0).is("computedName")
            && property.equals(quote("__proto__"))
            && m.children().size() == 2)
          program.fail(
              m,
              "ES5 object prototype setters mixed with computed/spread properties are not supported");
        // Accessors are merged onto the temporary and stay enumerable, as object-literal
        // properties are.
        if (!accessor.isEmpty())
          out.append(',')
              .append(
                  accessorDefinition(value, property, accessor, function(m, "", false), true));
        else
          out.append(',')
              .append(
                  define(
                      value,
                      property,
                      part(m, "parameters") != null
                          ? function(m, "", true)
                          : m.children().size() == 1
                              ? ScopeAnalysis.decode(text(m.child(0)))
                              : render(m.child(1))));
      }
      return out.append(',').append(value).append(')').toString();
    }

    /**
     * Reads tokens before the member's name and returns "get" or "set" if one appears there. For a
     * method named get, the token starts at the name, the loop breaks, and the result is "".
     */
    private String accessor(JsNode member) {
      for (Token t : program.significantTokens(member)) {
        if (t.range().start() >= member.child(0).range().start()) break;
        if (t.text().equals("get") || t.text().equals("set")) return t.text();
      }
      return "";
    }

    /**
     * The helper keeps the other half of an existing accessor pair, so a getter and setter defined
     * separately end up on one property. A data property is replaced. Class members pass false for
     * enumerable, object literals pass true.
     */
    private String accessorDefinition(String object, String key, String accessor, String value, boolean enumerable) {
      String name =
          helper(
              "accessor",
              "(object,key,kind,value,enumerable){var old=Object.getOwnPropertyDescriptor(object,key),d={configurable:true,enumerable:enumerable};if(old&&!Object.prototype.hasOwnProperty.call(old,'value')){d.get=old.get;d.set=old.set;}d[kind]=value;Object.defineProperty(object,key,d);}");
      return name
          + "("
          + object
          + ","
          + key
          + ","
          + quote(accessor)
          + ","
          + value
          + ","
          + enumerable
          + ")";
    }

    /**
     * The argument nodes do not record spread, so it is found by looking for a non-trivia "..."
     * token inside the gap in the source.
     */
    private boolean spreadBetween(int start, int end) {
      for (Token t : program.tokens())
        if (t.range().start() >= start
            && t.range().end() <= end
            && !t.trivia()
            && t.text().equals("...")) return true;
      return false;
    }

    /**
     * Checks only the gaps before each argument, where a spread operator would sit.
     */
    private boolean hasSpread(JsNode args) {
      int cursor = args.range().start();
      for (JsNode c : args.children()) {
        if (spreadBetween(cursor, c.range().start())) return true;
        cursor = c.range().end();
      }
      return false;
    }

    /**
     * Each plain argument is wrapped as [x] so concat cannot flatten an array value, and each
     * spread argument becomes a helper array. f(a,...b) becomes [].concat([a], array(b)).
     */
    private String arguments(JsNode args) {
      List<String> groups = new ArrayList<>();
      int cursor = args.range().start();
      for (JsNode c : args.children()) {
        boolean spread = spreadBetween(cursor, c.range().start());
        groups.add(spread ? array(render(c)) : "[" + render(c) + "]");
        cursor = c.range().end();
      }
      return "[].concat(" + String.join(",", groups) + ")";
    }

    /**
     * Holes are found by counting commas between elements. Before the first element every comma is
     * a hole, and after that one comma per gap is the separator. [,,...a] adds new Array(2) first,
     * and [a,,...b] adds new Array(1) between the two parts.
     */
    private String spreadArray(JsNode n) {
      List<String> groups = new ArrayList<>();
      int cursor = n.range().start() + 1;
      for (JsNode c : n.children()) {
        int commas = 0;
        for (Token t : program.tokens())
          if (t.range().start() >= cursor
              && t.range().end() <= c.range().start()
              && t.text().equals(",")) commas++;
        int holes = commas - (cursor == n.range().start() + 1 ? 0 : 1);
        if (holes > 0) groups.add("new Array(" + holes + ")");
        groups.add(c.is("spreadElement") ? array(render(c.child(0))) : "[" + render(c) + "]");
        cursor = c.range().end();
      }
      int commas = 0;
      for (Token t : program.tokens())
        if (t.range().start() >= cursor
            && t.range().end() < n.range().end()
            && t.text().equals(",")) commas++;
      // Trailing commas: the last comma only ends the list, so [...a,,] with two commas adds one
      // hole.
      if (commas > 1) groups.add("new Array(" + (commas - 1) + ")");
      return "[].concat(" + String.join(",", groups) + ")";
    }

    /**
     * The declaration keyword comes from the first token and is reused. A pattern declarator
     * evaluates its initializer into a fresh variable, and binding then expands the pattern into
     * name=value pieces. The trailing semicolon is kept only when the source had one, so loop
     * heads stay valid.
     */
    private String variables(JsNode n) {
      String kind = program.significantTokens(n).get(0).text();
      List<String> declarations = new ArrayList<>();
      for (JsNode d : n.children()) {
        if (d.child(0).is("identifier")) {
          declarations.add(
              render(d.child(0))
                  + (d.children().size() > 1 ? "=" + render(d.child(1)) : ""));
          continue;
        }
        // A pattern with no initializer appears only in loop heads, and for-of heads are expanded
        // separately in loop.
        if (d.children().size() < 2) program.fail(d, "ES5 loop patterns require a for-of loop");
        String value = scopes.fresh("binding");
        declarations.add(value + "=" + render(d.child(1)));
        binding(d.child(0), value, declarations);
      }
      return kind
          + " "
          + String.join(",", declarations)
          + (text(n).trim().endsWith(";") ? ";" : "");
    }

    /**
     * Appends declarator pieces in evaluation order to the caller's list. Names are decoded, and
     * nested patterns recurse on the expression that reads their value.
     */
    private void binding(JsNode n, String value, List<String> declarations) {
      if (n.is("identifier") || n.is("propertyName")) {
        declarations.add(ScopeAnalysis.decode(text(n)) + "=" + value);
        return;
      }
      if (n.is("arrayBinding")) {
        String values = scopes.fresh("items");
        boolean rest = n.children().stream().anyMatch(c -> c.attribute("rest").equals("true"));
        // Without a rest, iteration stops after as many steps as the pattern has elements,
        // elisions included. [a,,b] reads three values and binds items[0] and items[2].
        declarations.add(
            values + "=" + array(value, rest ? "void 0" : Integer.toString(n.children().size())));
        int i = 0;
        for (JsNode element : n.children()) {
          if (element.is("bindingElision")) {
            i++;
            continue;
          }
          String read =
              element.attribute("rest").equals("true")
                  ? values + ".slice(" + i + ")"
                  : values + "[" + i + "]";
          bindDefault(element, element.child(0), read, declarations);
          i++;
        }
        return;
      }
      if (n.is("objectBinding")) {
        // Destructuring null or undefined must throw, so the value goes through the check helper
        // once and all reads use the checked variable.
        String checked = scopes.fresh("object"), check = helper("object", "(value){if(value==null)throw new TypeError('Cannot destructure null or undefined');return value;}");
        declarations.add(checked + "=" + check + "(" + value + ")");
        List<String> excluded = new ArrayList<>();
        for (JsNode property : n.children()) {
          // The rest object leaves out every key collected from the properties printed before it.
          if (property.is("restBinding")) {
            String rest =
                helper(
                    "rest",
                    "(source,excluded){var target={},keys=Object.keys(Object(source));if(typeof Object.getOwnPropertySymbols==='function')keys=keys.concat(Object.getOwnPropertySymbols(source));for(var i=0;i<keys.length;i++){var k=keys[i];if(excluded.indexOf(k)<0&&Object.prototype.propertyIsEnumerable.call(source,k))Object.defineProperty(target,k,{value:source[k],enumerable:true,writable:true,configurable:true});}return target;}");
            binding(
                property.child(0),
                rest + "(" + checked + ",[" + String.join(",", excluded) + "])",
                declarations);
            continue;
          }
          JsNode name = property.child(0);
          String k = key(name);
          // A computed key is stored in a variable so its expression runs once, both for the read
          // and for the rest exclusion list.
          if (name.is("computedName")) {
            String cached = scopes.fresh("key");
            declarations.add(cached + "=" + k);
            k = cached;
          }
          // Object.keys gives numeric keys as strings.
          excluded.add(Character.isDigit(k.charAt(0)) ? "String(" + k + ")" : k);
          // In a: b the value goes to the separate target pattern, while shorthand binds the name
          // itself.
          JsNode target =
              property.children().size() > 1 && !property.child(1).is("bindingInitializer")
                  ? property.child(1)
                  : name;
          bindDefault(property, target, checked + "[" + k + "]", declarations);
        }
        return;
      }
      program.fail(n, "Unsupported ES5 binding: " + n.kind());
    }

    /**
     * The value is read once into a fresh variable, and the default is evaluated only when that
     * value is undefined. {a=1} gives d=o["a"] and then a = d===void 0 ? 1 : d.
     */
    private void bindDefault(JsNode owner, JsNode target, String value, List<String> declarations) {
      JsNode init = part(owner, "bindingInitializer");
      if (init != null) {
        String cached = scopes.fresh("default");
        declarations.add(cached + "=" + value);
        value =
            cached + "===void 0?" + render(init.child(0)) + ":" + cached;
      }
      binding(target, value, declarations);
    }

    /**
     * Only three-child for statements whose left and right are separated by the source text "of"
     * are rewritten. Everything else keeps its labels and prints normally.
     */
    private String loop(JsNode n, String labels) {
      if (n.children().size() != 3) return labels + super.render(n);
      JsNode left = n.child(0), right = n.child(1), body = n.child(2);
      String between =
          program.source().substring(left.range().end(), right.range().start()).trim();
      if (!between.equals("of")) return labels + super.render(n);
      String iterator = scopes.fresh("iterator"),
          step = scopes.fresh("step"),
          done = scopes.fresh("done"),
          error = scopes.fresh("error"),
          failed = scopes.fresh("failed"),
          caught = scopes.fresh("caught"),
          close = scopes.fresh("close");
      // Uses Symbol.iterator when available. Otherwise it walks the array helper's result with a
      // minimal next.
      String iter =
          helper(
              "iterator",
              "(value){var method=typeof Symbol!=='undefined'&&Symbol.iterator&&value!=null&&value[Symbol.iterator];if(method)return Function.prototype.call.call(method,value);var values="
                  + array("value")
                  + ",i=0;return {next:function(){return i<values.length?{value:values[i++],done:false}:{done:true};}};}");
      // For let or const heads, the bound names are declared with let before the try.
      String tdz = "";
      if (left.is("variableStatement")
          && !program.significantTokens(left).get(0).text().equals("var")) {
        List<String> names = new ArrayList<>();
        bindingNames(left.child(0).child(0), names);
        tdz = "let " + String.join(",", names) + ";";
      }
      String initialize;
      if (left.is("variableStatement")) {
        List<String> declarations = new ArrayList<>();
        binding(left.child(0).child(0), step + ".value", declarations);
        initialize =
            program.significantTokens(left).get(0).text()
                + " "
                + String.join(",", declarations)
                + ";";
      } else initialize = "(" + render(left) + "=" + step + ".value);";
      // done starts true and takes each step's done flag. The update clause sets it back to true
      // after a body completes normally. A break or throw out of the body leaves done false, so
      // the finally block calls iterator.return. A throw from next() leaves done true, so return
      // is not called. A caught error is rethrown after closing.
      return "{var " + iterator + "=" + iter + "(" + render(right) + ")," + step + "," + done + "=true," + failed + "=false," + error + ";" + tdz + "try{" + labels + "for(;!(" + done + "=(" + step + "=" + iterator + ".next()).done);" + done + "=true){" + initialize + render(body) + "}}catch(" + caught + "){" + failed + "=true;" + error + "=" + caught + ";}finally{try{if(!" + done + "){var " + close + "=" + iterator + ".return;if(" + close + "!=null)Function.prototype.call.call(" + close + "," + iterator + ");}}finally{if(" + failed + ")throw " + error + ";}}}";
    }

    /**
     * Collects bindingName attributes down the pattern but does not enter default initializers,
     * whose identifiers are references, not bindings.
     */
    private void bindingNames(JsNode n, List<String> names) {
      if (!n.attribute("bindingName").isEmpty()) names.add(n.attribute("bindingName"));
      else if (!n.is("bindingInitializer"))
        for (JsNode c : n.children()) bindingNames(c, names);
    }

    /**
     * Returns an object whose value accessor reads or writes the super property. The getter walks
     * from the home object up the prototype chain and calls getters with the current this. The
     * setter calls an inherited setter if one is found, and otherwise defines or updates the
     * property on the receiver itself.
     */
    private String superReference(JsNode n) {
      if (home == null) program.fail(n, "ES5 super requires a class method");
      // Static members look up from the superclass constructor and instance members from its
      // prototype. The base name is the class wrapper's superclass parameter.
      String object = home.statik ? home.base : home.base + ".prototype";
      String k = n.child(1).is("propertyName") ? key(n.child(1)) : render(n.child(1));
      String ref =
          helper(
              "superReference",
              "(base,key,receiver){return Object.defineProperty({},'value',{get:function(){var object=base;while(object){var d=Object.getOwnPropertyDescriptor(object,key);if(d)return d.get?Function.prototype.call.call(d.get,receiver):d.value;object=Object.getPrototypeOf(object);}},set:function(value){var object=base,d,own;while(object){d=Object.getOwnPropertyDescriptor(object,key);if(d)break;object=Object.getPrototypeOf(object);}if(d&&!Object.prototype.hasOwnProperty.call(d,'value')){if(!d.set)throw new TypeError('Super property has no setter');Function.prototype.call.call(d.set,receiver,value);return;}if(d&&!d.writable)throw new TypeError('Super property is not writable');own=Object.getOwnPropertyDescriptor(receiver,key);if(own){if(!Object.prototype.hasOwnProperty.call(own,'value')||!own.writable)throw new TypeError('Receiver property is not writable');Object.defineProperty(receiver,key,{value:value});}else Object.defineProperty(receiver,key,{value:value,writable:true,enumerable:true,configurable:true});}});}");
      return ref + "(" + object + "," + k + "," + thisValue() + ")";
    }

    /**
     * Read-only version: walks the chain from the home object and calls a getter with the current
     * this as receiver.
     */
    private String superMember(JsNode n) {
      if (home == null) program.fail(n, "ES5 super requires a class method");
      String object = home.statik ? home.base : home.base + ".prototype";
      String k = n.child(1).is("propertyName") ? key(n.child(1)) : render(n.child(1));
      String get =
          helper(
              "superGet",
              "(base,key,receiver){while(base){var d=Object.getOwnPropertyDescriptor(base,key);if(d)return d.get?Function.prototype.call.call(d.get,receiver):d.value;base=Object.getPrototypeOf(base);}}");
      return get + "(" + object + "," + k + "," + thisValue() + ")";
    }

    /**
     * Reflect.construct, when present, sets new.target to target, which native superclasses need.
     * Without it, a non-native base is called with fallback as this, and an object result replaces
     * fallback.
     */
    private String construct(String base, String args, String target, String fallback) {
      String name =
          helper(
              "construct",
              "(base,args,target,fallback){if(typeof Reflect!=='undefined'&&typeof Reflect.construct==='function')return Reflect.construct(base,args,target);if(typeof base!=='function')throw new TypeError('Invalid superclass');if(Function.prototype.toString.call(base).indexOf('[native code]')>=0)throw new TypeError('Native inheritance requires Reflect.construct');var value=Function.prototype.apply.call(base,fallback,args);return value!==null&&(typeof value==='object'||typeof value==='function')?value:fallback;}");
      return name + "(" + base + "," + args + "," + target + "," + fallback + ")";
    }

    /**
     * Constructs through the base with this.constructor as the new target. superInit throws if the
     * instance is already set, so a second super() is an error. Instance fields then run on the
     * new instance, and the whole expression evaluates to that instance.
     */
    private String superCall(JsNode n) {
      if (home == null || !constructor) program.fail(n, "ES5 super() requires a derived constructor");
      String value = temporary(), init =
          helper("superInit", "(current,value,fallback){if(current!==void 0)throw new ReferenceError('Super constructor already called');return value!==null&&(typeof value==='object'||typeof value==='function')?value:fallback;}");
      return "("
          + value
          + "="
          + construct(home.base, arguments(n.child(1)), "this.constructor", "this")
          + ","
          + home.instance
          + "="
          + init
          + "("
          + home.instance
          + ","
          + value
          + ",this),"
          + home.fields
          + ".call("
          + home.instance
          + ")," + home.instance + ")";
    }

    /**
     * Gives an anonymous class the name of the identifier it is declared as or assigned to,
     * looking through parentheses. It returns "" otherwise.
     */
    private String inferredName(JsNode n) {
      JsNode p = parents.get(n);
      while (p != null && p.is("parenthesizedExpression")) {
        n = p;
        p = parents.get(p);
      }
      if (p != null
          && (p.is("variableDeclaration") || p.is("assignmentExpression"))
          && p.child(0).is("identifier")) return ScopeAnalysis.decode(text(p.child(0)));
      return "";
    }

    /**
     * Wraps the class in an immediately called strict function whose parameters are the superclass
     * and the cached computed keys. Those are evaluated once, in order, before the body defines
     * anything.
     */
    private String clazz(JsNode n) {
      boolean named = !n.children().isEmpty() && !n.child(0).attribute("bindingName").isEmpty();
      String name = named ? ScopeAnalysis.decode(text(n.child(0))) : scopes.fresh("Class");
      boolean derived = n.attribute("derived").equals("true");
      int start = named ? 1 : 0;
      // The superclass expression is printed before home switches to the new class, so any super
      // it contains belongs to the outer class.
      String base = derived ? render(n.child(start++)) : "null";
      ClassContext previous = home;
      ClassContext current = new ClassContext(name, scopes.fresh("base"), scopes.fresh("instance"), derived);
      home = current;
      boolean oldConstructor = constructor;
      String oldReceiver = receiver;
      // One shared context serves all instance field initializers, so a single this capture at the
      // top of the fields function covers all of them.
      FunctionContext fieldContext = new FunctionContext(false, null, scopes);
      List<String> instanceFields = new ArrayList<>(),
          statics = new ArrayList<>(),
          methods = new ArrayList<>(),
          keys = new ArrayList<>(),
          keyValues = new ArrayList<>();
      JsNode ctor = null;
      for (int i = start; i < n.children().size(); i++) {
        JsNode member = n.child(i);
        if (member.is("constructorDeclaration")) ctor = member;
        else if (member.is("staticBlock")) {
          current.statik = true;
          constructor = false;
          receiver = null;
          FunctionContext enclosing = function;
          function = new FunctionContext(false, null, scopes);
          String block = render(member.child(0));
          String captures = function.usesThis ? "var " + function.thisName + "=this;" : "";
          function = enclosing;
          statics.add("(function(){'use strict';" + captures + block + "}).call(" + name + ");");
        } else {
          current.statik = member.attribute("static").equals("true");
          constructor = false;
          receiver = null;
          // The key is printed under the outer class context, since a computed name is evaluated
          // outside the class body.
          ClassContext activeHome = home;
          home = previous;
          String property = key(member.child(0));
          home = activeHome;
          if (member.child(0).is("computedName")) {
            String cached = scopes.fresh("key");
            keys.add(cached);
            keyValues.add(property);
            property = cached;
          }
          String target = current.statik ? name : name + ".prototype";
          if (member.is("propertyDeclaration")) {
            FunctionContext enclosing = function;
            // Static fields each get their own context and wrapper. Instance fields share
            // fieldContext and end up in the fields function.
            function = current.statik ? new FunctionContext(false, null, scopes) : fieldContext;
            String value = member.children().size() > 1 ? render(member.child(1)) : "void 0";
            String captures = function.usesThis ? "var " + function.thisName + "=this;" : "";
            function = enclosing;
            // Fields are defined on this, which is the class for statics and the new instance when
            // the fields function runs.
            String definition = define("this", property, value) + ";";
            if (current.statik) statics.add("(function(){" + captures + definition + "}).call(" + name + ");");
            else instanceFields.add(definition);
          } else {
            // Class methods are defined without enumerable, which makes them non-enumerable,
            // unlike object-literal members.
            String fn = function(member, "", true);
            String accessor = accessor(member);
            methods.add(
                accessor.isEmpty()
                    ? "Object.defineProperty("
                        + target
                        + ","
                        + property
                        + ",{value:"
                        + fn
                        + ",writable:true,configurable:true});"
                    : accessorDefinition(target, property, accessor, fn, false) + ";");
          }
        }
      }
      // Must be set before the constructor is printed, because superCall reads home.fields.
      String fields = scopes.fresh("fields");
      current.fields = fields;
      String fieldFunction =
          "function "
              + fields
              + "()"
              + "{"
              + (fieldContext.usesThis ? "var " + fieldContext.thisName + "=this;" : "")
              + String.join("", instanceFields)
              + "}";
      constructor = true;
      current.statik = false;
      String read =
          helper(
              "this",
              "(value){if(value===void 0)throw new ReferenceError('Super constructor has not been called');return value;}");
      // In a derived class, any this read inside the constructor goes through a helper that throws
      // until super() has stored the instance.
      receiver = derived ? read + "(" + current.instance + ")" : null;
      String functionCode;
      // Without a written constructor, a derived class forwards its arguments to the superclass,
      // falls back to this for primitive results, and runs the fields on the result. A base class
      // just runs its fields on this.
      if (ctor == null)
        functionCode =
            "function "
                + name
                + "(){"
                + (derived
                    ? "var "
                        + current.instance
                        + "="
                        + construct(current.base, "arguments", "this.constructor", "this")
                        + ";if("
                        + current.instance
                        + "===null||(typeof "
                        + current.instance
                        + "!=='object'&&typeof "
                        + current.instance
                        + "!=='function'))"
                        + current.instance
                        + "=this;"
                    : "")
                + fields
                + ".call(" + (derived ? current.instance : "this") + ");"
                + (derived ? "return " + current.instance + ";" : "")
                + "}";
      else {
        // A base constructor runs its fields first. A derived one declares the instance variable,
        // because fields run inside superCall, and its closing brace is replaced by a checked
        // return so that leaving without super() throws.
        functionCode = function(ctor, name, true);
        int brace = functionCode.indexOf('{');
        functionCode =
            functionCode.substring(0, brace + 1)
                + (derived ? "var " + current.instance + ";" : fields + ".call(this);")
                + functionCode.substring(brace + 1);
        if (derived)
          functionCode =
              functionCode.substring(0, functionCode.length() - 1)
                  + "return "
                  + read
                  + "("
                  + current.instance
                  + ");}";
      }
      // Placed after the other insertions, so the new check ends up first in the body and runs
      // before anything else.
      int brace = functionCode.indexOf('{');
      functionCode =
          functionCode.substring(0, brace + 1)
              + "'use strict';if(!(this instanceof "
              + name
              + "))throw new TypeError('Class constructor requires new');"
              + functionCode.substring(brace + 1);
      // Validates the superclass, links the prototypes, restores the constructor property, and
      // gives the class its static inheritance: setPrototypeOf when available, otherwise accessors
      // that forward static reads to the superclass.
      String inheritance = "";
      if (derived)
        inheritance =
            "if("
                + current.base
                + "!==null&&typeof "
                + current.base
                + "!=='function')throw new TypeError('Invalid superclass');"
                + name
                + ".prototype=Object.create("
                + current.base
                + "===null?null:"
                + current.base
                + ".prototype);"
                + "Object.defineProperty("
                + name
                + ".prototype,'constructor',{value:"
                + name
                + ",writable:true,configurable:true});"
                + "if("
                + current.base
                + "!==null){if(Object.setPrototypeOf)Object.setPrototypeOf("
                + name
                + ","
                + current.base
                + ");else Object.getOwnPropertyNames("
                + current.base
                + ").forEach(function(k){if(k!=='prototype'&&k!=='name'&&k!=='length'&&k!=='caller'&&k!=='arguments')Object.defineProperty("
                + name
                + ",k,{configurable:true,get:function(){return "
                + current.base
                + "[k];},set:function(v){Object.defineProperty(this,k,{value:v,writable:true,enumerable:true,configurable:true});}});});}";
      String inferred = named ? name : inferredName(n);
      String naming = FunctionNames.statement(name, quote(inferred), nameMode);
      // Assembly order: fields function, constructor, inheritance, naming, methods, statics, then
      // return. Static initializers therefore run after every method is defined.
      String result =
          "(function("
              + current.base
              + (keys.isEmpty() ? "" : "," + String.join(",", keys))
              + "){'use strict';"
              + fieldFunction
              + functionCode
              + inheritance
              + naming
              + String.join("", methods)
              + String.join("", statics)
              + "return "
              + name
              + ";})("
              + base
              + (keyValues.isEmpty() ? "" : "," + String.join(",", keyValues))
              + ")";
      home = previous;
      constructor = oldConstructor;
      receiver = oldReceiver;
      // A class declaration becomes a let binding of the wrapper's result, while a class
      // expression stays an expression.
      return n.is("classDeclaration") ? "let " + name + "=" + result + ";" : result;
    }
  }
}
