/*
 * Rewrites async functions, async arrows, async generators and for-await loops into generator
 * functions driven by helper routines, leaving all other code to the base printer. lower hands the
 * program to a Printer, whose render override catches function-like nodes and, inside an async
 * body, await, yield, return, for-await, this, arguments, new.target and super. Each async
 * function gets a Context holding fresh capture names, pending temporaries and flags for the
 * lexical bindings its body used. render saves and restores the current context and the
 * continuation flag around every nested function, so rewriting stays scoped. Helpers requested
 * while rendering are appended after the program by print.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.syntax.Token;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AsyncLowering implements LoweringPass {
  /**
   * When set, every apply call emitted here and in the helper definitions is spelled
   * Function.prototype.apply.call instead of Reflect.apply.
   */
  private final boolean es5;

  public AsyncLowering() {
    this(false);
  }

  public AsyncLowering(boolean es5) {
    this.es5 = es5;
  }

  @Override
  public String lower(JsProgram program) {
    return new Printer(program, es5).print();
  }

  private static final class Printer extends JavaScriptPrinter {
    private final ScopeAnalysis scopes;
    private final AsyncHelpers helpers;
    /**
     * Both spellings take (function, receiver, argument list) and are closed by a single ')'.
     */
    private final String apply;
    /**
     * Innermost async function being rewritten; null outside any async body and inside a non-arrow
     * function nested in one, where reference rewriting stops.
     */
    private Context context;
    /**
     * True only while rendering an async body itself, not a nested sync arrow; only then are
     * await, yield, return and for-await turned into generator yields.
     */
    private boolean continuation;

    Printer(JsProgram program, boolean es5) {
      super(program);
      apply = es5 ? "Function.prototype.apply.call(" : "Reflect.apply(";
      scopes = new ScopeAnalysis(program);
      helpers = new AsyncHelpers(scopes);
    }

    @Override
    public String print() {
      var result = super.print();
      // Helpers are requested during rendering, so their definitions can only be produced after
      // super.print has visited every node.
      return result + helpers.definitions().replace("Reflect.apply(", apply);
    }

    private final class Context {
      final JsNode owner;
      final boolean generator;
      final boolean arrow;
      /**
       * Names are reserved per async function whether used or not; captures declares only those
       * whose uses flag is set.
       */
      final String superRef = scopes.fresh("super");
      final String lexicalThis = scopes.fresh("this");
      final String lexicalArguments = scopes.fresh("arguments");
      final String lexicalArgumentsType = scopes.fresh("argumentsType");
      final String lexicalTarget = scopes.fresh("target");
      final List<String> temps = new ArrayList<>();
      boolean usesSuper;
      boolean usesThis;
      boolean usesArguments;
      boolean usesArgumentsType;
      boolean usesTarget;

      Context(JsNode owner) {
        this.owner = owner;
        generator = owner.attribute("generator").equals("true");
        arrow = owner.is("arrowFunction");
      }

      /**
       * Temporaries are later declared with var, in the generator body by asynchronous, or locally
       * by localTemporaries, which takes its own out of this list.
       */
      String temp() {
        var name = scopes.fresh("asyncValue");
        temps.add(name);
        return name;
      }

      /**
       * A non-arrow generator is applied with the original this, so plain this works; an arrow's
       * generator gets void 0, so its this must come from a capture outside the generator.
       */
      String receiver() {
        if (!arrow) return "this";
        usesThis = true;
        return lexicalThis + "()";
      }

      /**
       * Builds the const declarations placed in the wrapper before its return, where this,
       * arguments, new.target and super still mean the original function's; each is an arrow
       * thunk, so the generator reads the live binding.
       */
      String captures(Context parent) {
        // The accessor object lets a super reference be both read and assigned through .value.
        var getter = "key=>Object.defineProperty({},'value',{get:()=>super[key],set:value=>super[key]=value})";
        var thisValue = "this";
        var argumentsValue = "arguments";
        var argumentsType = "typeof arguments";
        var target = "new.target";
        // Nested async arrows forward their lexical bindings to the enclosing context.
        if (arrow && parent != null) {
          if (usesSuper) {
            parent.usesSuper = true;
            getter = parent.superRef;
          }
          if (usesThis) thisValue = parent.receiver();
          // A non-arrow parent passes its own arguments to its generator, so only an arrow parent
          // needs forwarding; a declared binding named arguments is left alone.
          if (usesArguments && parent.arrow && !localArguments(owner)) {
            parent.usesArguments = true;
            argumentsValue = parent.lexicalArguments + "()";
          }
          if (usesArgumentsType && parent.arrow && !localArguments(owner)) {
            parent.usesArgumentsType = true;
            argumentsType = parent.lexicalArgumentsType + "()";
          }
          // Under a non-arrow parent new.target is always undefined, since the guard forbids
          // construction and methods cannot be constructed.
          if (usesTarget) {
            if (parent.arrow) {
              parent.usesTarget = true;
              target = parent.lexicalTarget + "()";
            } else target = "void 0";
          }
        }
        return (usesSuper ? "const " + superRef + "=" + getter + ";" : "")
            + (usesThis ? "const " + lexicalThis + "=()=>" + thisValue + ";" : "")
            + (usesArguments ? "const " + lexicalArguments + "=()=>" + argumentsValue + ";" : "")
            + (usesArgumentsType ? "const " + lexicalArgumentsType + "=()=>" + argumentsType + ";" : "")
            + (usesTarget ? "const " + lexicalTarget + "=()=>" + target + ";" : "");
      }
    }
    /**
     * Object-literal method shorthand is an objectMember with a parameters child; plain properties
     * have none.
     */
    private boolean isFunction(JsNode n) {
      return Set.of(
          "functionDeclaration",
          "functionExpression",
          "arrowFunction",
          "methodDeclaration",
          "constructorDeclaration")
          .contains(n.kind())
          || n.is("objectMember") && n.children().stream().anyMatch(c -> c.is("parameters"));
    }

    @Override
    protected String render(JsNode n) {
      if (isFunction(n) || n.is("propertyDeclaration") || n.is("staticBlock")) {
        // A non-arrow function has its own this, arguments and super, so lexical rewriting stops;
        // so do a class field initializer and a static block, which run with the class's own.
        // Its computed keys evaluate in the enclosing scope and are rendered first, before the
        // context is cleared.
        if (n.attribute("async").equals("true")) return asynchronous(n);
        // The identity map lets the second pass reuse each key already rendered under the outer
        // context instead of rendering it again with no context.
        if (!n.is("arrowFunction")) {
          var old = context;
          var keys = new IdentityHashMap<JsNode, String>();
          for (var c : n.children()) if (c.is("computedName")) keys.put(c, render(c));
          context = null;
          try {
            return children(n, child -> keys.containsKey(child) ? keys.get(child) : render(child));
          } finally {
            context = old;
          }
        }
        // A sync arrow keeps the lexical context, since its this and arguments are the outer
        // function's, but its body is not part of the generator, so await and yield in it are left
        // alone.
        var previous = continuation;
        continuation = false;
        try {
          var body = n.child(n.children().size() - 1);
          // Temporaries created in the arrow body are declared inside the arrow, so each call gets
          // its own.
          return children(n, child -> child == body ? localTemporaries(child, true) : render(child));
        } finally {
          continuation = previous;
        }
      }
      if (n.is("classDeclaration") || n.is("classExpression")) return super.render(n);
      if (context == null) return super.render(n);
      // Parameter initializers cannot see the generator body's var declarations, so their
      // temporaries need their own declaration.
      if (n.is("parameterInitializer")) return localTemporaries(n, false);
      // Labels are peeled off and re-attached to the rewritten inner loop so labelled break and
      // continue still reach it; a:b:for await gives "a:b:".
      if (continuation && n.is("labelledStatement")) {
        var loop = n;
        var labels = "";
        while (loop.is("labelledStatement")) {
          labels += loop.attribute("name") + ":";
          loop = loop.child(0);
        }
        if (loop.is("forStatement") && loop.attribute("await").equals("true")) return iteration(loop, labels);
      }
      if (continuation && n.is("forStatement") && n.attribute("await").equals("true")) return iteration(n, "");
      if (continuation && n.is("unaryExpression") && n.attribute("operator").equals("await")) return waitFor(render(n.child(0)));
      if (continuation && n.is("yieldExpression") && context.generator) {
        // yield* is recognised by its second significant token being *.
        var delegate = program.significantTokens(n).size() > 1 && program.significantTokens(n).get(1).text().equals("*");
        var value = n.children().isEmpty() ? "void 0" : render(n.child(0));
        if (delegate) {
          helpers.use(AsyncHelpers.Kind.ITERATOR);
          // Tags tell the driving helper which construct produced each yield: 0 for await, 1 for
          // yield with its operand awaited first, 2 for yield*.
          return "(yield [2," + value + "])";
        }
        return "(yield [1," + waitFor(value) + "])";
      }
      // An async generator's return operand is awaited before the generator completes.
      if (continuation && n.is("returnStatement") && context.generator && !n.children().isEmpty()) return "return " + waitFor(render(n.child(0))) + ";";
      var reference = reference(n);
      return reference != null ? reference : super.render(n);
    }

    /**
     * Captures only the temporaries created while rendering node (the slice from first onward),
     * removes them from the context and declares them locally: after the directives of a block
     * body, in a new block for an expression-bodied arrow, or in an immediately invoked arrow for
     * a parameter initializer.
     */
    private String localTemporaries(JsNode node, boolean arrowBody) {
      if (context == null) return render(node);
      var first = context.temps.size();
      // A parameter initializer uses super.render because render would send it straight back here.
      var value = node.is("parameterInitializer") ? super.render(node) : render(node);
      var local = new ArrayList<>(context.temps.subList(first, context.temps.size()));
      context.temps.subList(first, context.temps.size()).clear();
      if (local.isEmpty()) return value;
      var declaration = "var " + String.join(",", local) + ";";
      if (node.is("functionBody")) {
        // Declare temporaries after any leading directive prologue.
        var insertion = 1;
        for (var statement : node.children()) {
          if (!(statement.is("expressionStatement") && statement.child(0).is("stringLiteral"))) break;
          insertion = statement.range().end() - node.range().start();
        }
        // The leading ; ends a directive written without a semicolon.
        return value.substring(0, insertion) + ";" + declaration + value.substring(insertion);
      }
      return arrowBody ? "{" + declaration + "return " + value + ";}" : "(()=>{" + declaration + "return " + value + ";})()";
    }

    private String waitFor(String value) {
      // An async generator tags its awaits so the helper can tell them from its own yields; a
      // plain async function yields the value bare.
      return context.generator ? "(yield [0," + value + "])" : "(yield (" + value + "))";
    }

    private String asynchronous(JsNode n) {
      // Direct eval or with could look up names inside the generator at run time, where the
      // rewritten bindings no longer match the original ones.
      if (scopes.dynamic()) program.fail(n, "Async lowering with direct eval or with cannot preserve binding visibility");
      var params = n.children().stream().filter(child -> child.is("parameters")).findFirst().orElseThrow();
      var body = n.child(n.children().size() - 1);
      var outside = new IdentityHashMap<JsNode, String>();
      // Name and computed-key children are rendered in the enclosing context before the new one is
      // installed.
      for (var c : n.children()) if (c != params && c != body) outside.put(c, render(c));
      var old = context;
      var current = new Context(n);
      var oldContinuation = continuation;
      context = current;
      continuation = true;
      List<String> signature = new ArrayList<>();
      // One fresh parameter per leading simple parameter, stopping at the first rest or default,
      // keeps the wrapper's length equal to the original's; (a,b=1,c) gives one.
      for (var p : params.children()) {
        if (p.attribute("rest").equals("true") || p.children().stream().anyMatch(child -> child.is("parameterInitializer"))) break;
        signature.add(scopes.fresh("parameter"));
      }
      String arguments;
      // An arrow has no arguments object, so its wrapper gathers everything with a trailing rest
      // and rebuilds the list, e.g. [p1,p2,...rest] for two simple parameters.
      if (current.arrow) {
        var rest = scopes.fresh("rest");
        arguments = "[" + String.join(",", signature) + (signature.isEmpty() ? "" : ",") + "..." + rest + "]";
        signature.add("..." + rest);
      } else arguments = "arguments";
      String renderedParams;
      String renderedBody;
      try {
        renderedParams = render(params);
        // A lone unparenthesized arrow parameter (x=>...) must be wrapped to serve as function*
        // parameters.
        if (!renderedParams.stripLeading().startsWith("(")) renderedParams = "(" + renderedParams + ")";
        renderedBody = body.is("functionBody") ? render(body) : "{return " + render(body) + ";}";
      } finally {
        context = old;
        continuation = oldContinuation;
      }
      // Directives are copied into the wrapper so strict mode covers it too; arrows skip this
      // because their rest parameter is non-simple, and a strict directive beside non-simple
      // parameters is a syntax error.
      var directives = "";
      if (body.is("functionBody")) {
        for (var statement : body.children()) {
          if (statement.is("expressionStatement") && statement.child(0).is("stringLiteral")) directives += text(statement) + ";";
          else break;
        }
      }
      // Temporaries still in the context belong to the generator body and go after its directive
      // prologue, by the same offset rule as in localTemporaries.
      if (!current.temps.isEmpty()) {
        var insertion = 1;
        if (body.is("functionBody")) {
          for (var statement : body.children()) {
            if (statement.is("expressionStatement") && statement.child(0).is("stringLiteral")) insertion = statement.range().end() - body.range().start();
            else break;
          }
        }
        renderedBody = renderedBody.substring(0, insertion) + ";var " + String.join(",", current.temps) + ";" + renderedBody.substring(insertion);
      }
      var receiver = current.arrow ? "void 0" : "this";
      // For a method this yields Reflect.apply(function*(a){...},this,arguments).
      var iterator = apply + "function*" + renderedParams + renderedBody + "," + receiver + "," + arguments + ")";
      // A plain async function hands the helper a thunk that creates the generator; an async
      // generator passes the generator object itself.
      var helper = helpers.use(current.generator ? AsyncHelpers.Kind.GENERATOR : AsyncHelpers.Kind.RUN);
      // Only function declarations and expressions would become constructible once async is
      // removed; methods and arrows are not constructors.
      var guard = Set.of("functionDeclaration", "functionExpression").contains(n.kind())
          ? "if(new.target)throw new TypeError('Async function is not a constructor');"
          : "";
      var wrapper = "{" + (current.arrow ? "" : directives) + guard + current.captures(old) + "return " + helper + "(" + (current.generator ? iterator : "()=>" + iterator) + ");}";
      // Every child other than the parameters and body reuses its earlier rendering.
      var original = children(n, child -> child == params
          ? "(" + String.join(",", signature) + ")"
          : child == body ? wrapper : outside.get(child));
      // Strip the `async` keyword and generator `*` that precede the parameter list.
      var tokens = program.significantTokens(n);
      var remove = new ArrayList<Token>();
      // Only tokens before the parameter list are scanned, stopping at the first token of a
      // leading name or key child, so just the first async is dropped and a method named async
      // keeps its name.
      for (var token : tokens) {
        if (token.range().start() >= params.range().start()) break;
        if (token.text().equals("async") && remove.isEmpty()) remove.add(token);
        else if (token.text().equals("*") && current.generator) remove.add(token);
        if (!n.children().isEmpty() && n.child(0) != params && token.range().start() >= n.child(0).range().start()) break;
      }
      // Removal runs from the last token back so earlier offsets stay valid; the tokens precede
      // every re-rendered child, so their source offsets still match the output.
      for (var i = remove.size() - 1; i >= 0; i--) {
        var token = remove.get(i);
        var offset = token.range().start() - n.range().start();
        original = original.substring(0, offset) + original.substring(offset + token.range().length());
      }
      return original;
    }

    private JsNode superMember(JsNode n) {
      while (n.is("parenthesizedExpression")) n = n.child(0);
      return n.is("memberExpression") && n.child(0).is("superExpression") ? n : null;
    }

    /**
     * super.x becomes superRef('x').value and super[k] uses the rendered k; .value works on either
     * side of an assignment.
     */
    private String superAccess(JsNode n) {
      context.usesSuper = true;
      var key = n.child(1);
      return context.superRef + "(" + (key.is("propertyName") ? quote(ScopeAnalysis.decode(text(key))) : render(key)) + ").value";
    }

    /**
     * True when arguments, seen from n, resolves to a scope that is the current async function's
     * or lies inside it, meaning a declared arguments rather than the outer implicit one;
     * unresolved counts as not local.
     */
    private boolean localArguments(JsNode n) {
      var binding = scopes.scope(n).resolve("arguments");
      if (binding == null) return false;
      var owner = scopes.scope(context.owner);
      for (var s = binding; s != null; s = s.parent()) if (s == owner) return true;
      return false;
    }

    private String reference(JsNode n) {
      if (context.arrow && n.is("thisExpression")) return context.receiver();
      if (n.is("newTargetExpression")) {
        if (!context.arrow) return "void 0";
        context.usesTarget = true;
        return context.lexicalTarget + "()";
      }
      // typeof arguments is captured apart from arguments so the thunk keeps typeof's tolerance of
      // an unbound name instead of throwing.
      if (context.arrow && n.is("unaryExpression") && n.attribute("operator").equals("typeof")) {
        var operand = n.child(0);
        while (operand.is("parenthesizedExpression")) operand = operand.child(0);
        if (operand.is("identifier") && ScopeAnalysis.decode(text(operand)).equals("arguments") && !localArguments(operand)) {
          context.usesArgumentsType = true;
          return context.lexicalArgumentsType + "()";
        }
      }
      // Declaration sites, which carry a bindingName, are left untouched.
      if (context.arrow && n.is("identifier") && ScopeAnalysis.decode(text(n)).equals("arguments") && n.attribute("bindingName").isEmpty() && !localArguments(n)) {
        context.usesArguments = true;
        return context.lexicalArguments + "()";
      }
      // Shorthand {arguments} is expanded because a thunk call cannot stand as a shorthand
      // property.
      if (context.arrow && n.is("objectMember") && n.children().size() == 1 && text(n.child(0)).equals("arguments") && !localArguments(n)) {
        context.usesArguments = true;
        return "arguments:" + context.lexicalArguments + "()";
      }
      // The super method is read through the capture and applied with the original receiver; the
      // argument list's parentheses become brackets, (a,b) giving [a,b].
      if ((n.is("argumentsExpression") || (n.is("optionalMemberExpression") && n.child(1).is("arguments"))) && superMember(n.child(0)) != null) {
        var value = superAccess(superMember(n.child(0)));
        var args = render(n.child(1));
        var array = "[" + args.substring(1, args.length() - 1) + "]";
        var receiver = context.receiver();
        // For super.m?.() the method is read once into a temporary, and the call yields void 0
        // when it is null or undefined.
        if (n.is("optionalMemberExpression")) {
          var temp = context.temp();
          return "(" + temp + "=" + value + "," + temp + "==null?void 0:" + apply + temp + "," + receiver + "," + array + "))";
        }
        return apply + value + "," + receiver + "," + array + ")";
      }
      if (n.is("taggedTemplateExpression") && superMember(n.child(0)) != null) {
        // The method is bound to the receiver first, so the tag still gets the original this.
        return apply + "Function.prototype.bind," + superAccess(superMember(n.child(0))) + ",[" + context.receiver() + "])" + render(n.child(1));
      }
      return superMember(n) != null ? superAccess(superMember(n)) : null;
    }

    /**
     * Gathers every bindingName in the subtree; the LinkedHashSet keeps first-seen order and drops
     * duplicates.
     */
    private void bindingNames(JsNode n, Set<String> names) {
      if (!n.attribute("bindingName").isEmpty()) names.add(n.attribute("bindingName"));
      n.children().forEach(c -> bindingNames(c, names));
    }

    /**
     * Expands for await into a plain loop over an acquired iterator. active is true only while the
     * body runs, so only an exit from the body closes the iterator; a failing next() or a finished
     * loop does not. A body error is held and rethrown after closing, so it wins over one thrown
     * by close.
     */
    private String iteration(JsNode n, String labels) {
      var acquire = helpers.use(AsyncHelpers.Kind.ITERATOR);
      var check = helpers.use(AsyncHelpers.Kind.CHECK);
      var it = scopes.fresh("iterator");
      var step = scopes.fresh("step");
      var value = scopes.fresh("item");
      var active = scopes.fresh("active");
      var failed = scopes.fresh("failed");
      var error = scopes.fresh("error");
      var caught = scopes.fresh("caught");
      var close = scopes.fresh("close");
      var head = n.child(0);
      var binding = render(head);
      var tdz = "";
      // let and const heads are redeclared per iteration from the current item; other heads become
      // assignment targets.
      if (head.is("variableStatement")) {
        var tokens = program.significantTokens(head);
        if (!tokens.get(0).text().equals("var")) {
          Set<String> names = new LinkedHashSet<>();
          bindingNames(head, names);
          if (!names.isEmpty()) tdz = "let " + String.join(",", names) + ";";
        }
        binding += "=" + value + ";";
      } else binding = "(" + binding + "=" + value + ");";
      // Each next() result is awaited and passed through the check helper before done is read.
      var next = check + "(" + waitFor(it + ".next()") + ")";
      var setup = "const " + it + "=" + acquire + "(" + render(n.child(1)) + ");";
      // Lexical head bindings stay in their temporal dead zone while the iterable is evaluated.
      if (!tdz.isEmpty()) {
        var headScope = scopes.fresh("head");
        // The iterable is evaluated in a labelled block that declares the head names after a
        // break, so they are hoisted but never initialized and any reference from the iterable
        // throws, as natively.
        setup = "let " + it + ";" + headScope + ":{" + it + "=" + acquire + "(" + render(n.child(1)) + ");break " + headScope + ";" + tdz + "}";
      }
      return "{" + setup + "let " + step + "," + value + "," + active + "=false," + failed + "=false," + error + ";try{" + labels + "for(;(" + active + "=false," + step + "=" + next + ",!" + step + ".done);){"
          + value + "=" + step + ".value;" + active + "=true;" + binding + render(n.child(2))
          + "}}catch(" + caught + "){" + failed + "=true;" + error + "=" + caught + ";}finally{try{if(" + active + "){const " + close + "=" + it + ".close();if(" + close + "!==void 0)" + check + "(" + waitFor(close + "[0]") + ");}}finally{if(" + failed + ")throw " + error + ";}}}";
    }
  }
}
