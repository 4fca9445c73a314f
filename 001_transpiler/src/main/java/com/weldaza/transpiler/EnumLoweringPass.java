/*
 * Replaces each TypeScript enum declaration outside ambient, interface and type-alias subtrees
 * with a var declaration plus an immediately invoked function that fills the enum object. A first
 * walk over a JsNode view of the tree builds one Binding per enum name and scope, so repeated
 * declarations of one enum share member keys and recorded value kinds. The lowering walk then
 * finds each declaration's Binding by its start offset. Computed initializers go through the JSX,
 * type-erasure and decorator passes in a nested transpile. They are then reparsed, classified as
 * number, string or computed, and reprinted with member names rewritten to properties of the enum
 * object.
 */
package com.weldaza.transpiler;

import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.internal.js.StringLiterals;
import com.weldaza.transpiler.internal.parser.ParsedNode;
import com.weldaza.transpiler.internal.parser.RecursiveDescentParser;
import com.weldaza.transpiler.internal.parser.SourceParser;
import com.weldaza.transpiler.syntax.Program;
import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Lowers TypeScript enum declarations to JavaScript. */
public final class EnumLoweringPass implements TransformationPass {
  /**
   * Kind of a member's value. NUMBER members get a reverse mapping and let the next member without
   * an initializer auto-increment, STRING members get neither, and COMPUTED members get a runtime
   * typeof check that adds the reverse mapping only for numbers.
   */
  private enum Constant {
    NUMBER,
    STRING,
    COMPUTED
  }

  /**
   * keys maps each decoded member name to the key text written inside brackets, keeping the source
   * quotes for quoted names. constants maps member names to the kind recorded once the member is
   * lowered; later initializers read it, including those of a later declaration merged into the
   * same Binding.
   */
  private record Binding(Map<String, String> keys, Map<String, Constant> constants) {
    Binding() {
      this(new LinkedHashMap<>(), new HashMap<>());
    }
  }

  @Override
  public void transform(TransformationContext context) {
    // ScopeAnalysis works on the JsNode view. Collecting first means keys already holds the
    // members of every merged declaration when the first one is lowered.
    var program =
        new JsProgram(
            context.sourceName(), context.source(), JsNode.from(context.program()), context.tokens());
    var names = new ScopeAnalysis(program);
    var bindings = new HashMap<Integer, Binding>();
    collectBindings(program.root(), program, names, new IdentityHashMap<>(), bindings);
    transform(context, names, bindings);
  }

  private void transform(
      TransformationContext context, ScopeAnalysis names, Map<Integer, Binding> bindings) {
    context
        .program()
        .walk(
            node -> {
              // Type-only subtrees are skipped entirely. An enum node is lowered and not descended
              // into, so enums nested in its initializers are handled by the recursive call inside
              // lower instead.
              if (Set.of(
                      "ambientDeclaration",
                      "interfaceDeclaration",
                      "typeAliasDeclaration")
                  .contains(node.kind())) {
                return false;
              }
              if (!node.kind().equals("enumDeclaration")) {
                return true;
              }
              lower(context, node, names, bindings);
              return false;
            });
  }

  private static void collectBindings(
      JsNode node,
      JsProgram program,
      ScopeAnalysis scopes,
      Map<ScopeAnalysis.Scope, Map<String, Binding>> environments,
      Map<Integer, Binding> declarations) {
    // Enums under an ambient declaration get no Binding and are never lowered.
    if (node.is("ambientDeclaration")) {
      return;
    }
    if (node.is("enumDeclaration")) {
      // Declarations with the same decoded name in the same scope receive the same Binding object.
      Binding binding =
          environments
              .computeIfAbsent(scopes.scope(node), ignored -> new HashMap<>())
              .computeIfAbsent(ScopeAnalysis.decode(node.attribute("name")), ignored -> new Binding());
      // lower finds the Binding again through the start offset of the same declaration.
      declarations.put(node.range().start(), binding);
      for (JsNode member : node.children()) {
        JsNode key = member.child(0);
        String raw = program.text(key);
        // Keys that are not property names, or that start with a digit, are left out here and
        // rejected later by lower. A quoted key keeps its source text, while an identifier key
        // becomes the quoted form of its decoded name.
        if (key.is("propertyName") && !Character.isDigit(raw.charAt(0))) {
          boolean quoted = raw.startsWith("\"") || raw.startsWith("'");
          String decoded = quoted ? StringLiterals.decode(raw) : ScopeAnalysis.decode(raw);
          binding
              .keys()
              .put(decoded, quoted ? raw : JavaScriptPrinter.quote(decoded));
        }
      }
    }
    for (JsNode child : node.children()) {
      collectBindings(child, program, scopes, environments, declarations);
    }
  }

  private void lower(
      TransformationContext context,
      SyntaxNode node,
      ScopeAnalysis names,
      Map<Integer, Binding> bindings) {
    // The enum is literal-only when every member has no initializer or a literal one. Such enums
    // use the enum name itself as the function parameter; the others use a fresh name from the
    // scope analysis and an arrow function.
    boolean literals = node.children().stream()
        .allMatch(m -> m.children().size() == 1 || literal(m.children().get(1)));
    String name = ((ParsedNode) node).attribute("name");
    String receiver = literals ? name : names.fresh("enum");
    Binding binding = bindings.get(node.range().start());
    var keys = binding.keys();
    // Keys are put again for this declaration, and a numeric or non-property member name stops
    // lowering before any replacement is made.
    for (SyntaxNode member : node.children()) {
      var property = member.children().get(0);
      String raw = context.slice(property);
      boolean quoted = raw.startsWith("\"") || raw.startsWith("'");
      if (!property.kind().equals("propertyName")
          || (!quoted && Character.isDigit(raw.charAt(0)))) {
        context.unsupported(member, "Enum member names must be identifiers or string literals.");
        return;
      }
      String decoded = quoted ? StringLiterals.decode(raw) : ScopeAnalysis.decode(raw);
      keys.put(decoded, quoted ? raw : JavaScriptPrinter.quote(decoded));
    }
    // Example: enum E { "A", "B" = 5, "C" } becomes var E; (function (E) { E[E["A"] = 0] = "A";
    // E[E["B"] = 5] = "B"; E[E["C"] = E["B"] + 1] = "C"; })(E || (E = {}));
    var output = new StringBuilder(
        "var " + name + ";\n"
            + (literals ? "(function (" + receiver + ") {\n" : "((" + receiver + ") => {\n"));
    var constants = binding.constants();
    // Default for the next member without an initializer: 0 for the first, then the previous
    // NUMBER member's property plus one, and null after a STRING or COMPUTED member.
    String nextValue = "0";
    for (SyntaxNode member : node.children()) {
      String raw = context.slice(member.children().get(0));
      String memberName = raw.startsWith("\"") || raw.startsWith("'")
          ? StringLiterals.decode(raw) : ScopeAnalysis.decode(raw);
      String key = keys.get(memberName);
      String access = receiver + "[" + key + "]";
      var initializer = member.children().size() == 1 ? null : member.children().get(1);
      var constant = Constant.NUMBER;
      String value = nextValue;
      // Literal initializers are copied verbatim. A unary minus on a number counts as NUMBER
      // because literal() accepted it.
      if (initializer != null && literal(initializer)) {
        value = context.slice(initializer);
        constant = initializer.kind().equals("stringLiteral")
            ? Constant.STRING
            : Constant.NUMBER;
      } else if (initializer != null) {
        // The initializer alone is wrapped in a Program and passed through the JSX and
        // type-erasure passes. Only if those report nothing does it go through this pass's walk,
        // which lowers enums nested in it.
        var subtree = new Program(
            context.program().range(), List.of(initializer), context.tokens());
        var nested = new TransformationContext(
            context.sourceName(), context.source(), subtree, context.target());
        nested.options(context.options());
        context.jsxPass().transform(nested);
        new TypeErasurePass().transform(nested);
        if (nested.diagnostics().isEmpty()) {
          transform(nested, names, bindings);
        }
        // Diagnostics from any of these passes stop lowering of the whole declaration, which is
        // then left unreplaced.
        if (!nested.diagnostics().isEmpty()) {
          context.reportDiagnostics(nested.diagnostics());
          return;
        }
        // The rendered initializer becomes one parenthesized expression statement. It is
        // transpiled again with the runtime passes and nestedOptions, yielding plain JavaScript to
        // parse.
        String source = "(" + nested.render(initializer.range()) + ");";
        var runtime = Arrays.<TransformationPass>asList(
            context.jsxPass(), new TypeErasurePass(),
            new DecoratorLoweringPass(context.decoratorMode()));
        var transpiled = new TypeScriptTranspiler(context.nestedOptions(), runtime)
            .transpile(context.sourceName(), source);
        if (!transpiled.successful()) {
          context.reportDiagnostics(transpiled.diagnostics());
          return;
        }
        source = transpiled.javaScript();
        SourceParser.Result parsed = new RecursiveDescentParser()
            .parse(context.sourceName(), source, context.outputLanguage());
        // Several statements (the initializer, then helpers appended by nested lowering) are
        // wrapped so that the first one is returned as the value and the helpers stay hoisted.
        if (parsed.successful() && parsed.program().children().size() > 1) {
          source = "((() => { return " + source + "\n})());";
          parsed = new RecursiveDescentParser()
              .parse(context.sourceName(), source, context.outputLanguage());
        }
        if (!parsed.successful()) {
          context.unsupported(
              initializer, "Enum initializers must be synchronous expressions: "
                  + parsed.diagnostics().get(0).message());
          return;
        }
        var expression = new JsProgram(
            context.sourceName(), source, JsNode.from(parsed.program()), parsed.program().tokens());
        // The printer's own ScopeAnalysis covers only the initializer, so a member name counts as
        // shadowed only when something inside the initializer binds it.
        var printer = new InitializerPrinter(expression, receiver, keys);
        if (printer.scopes.dynamic()) {
          context.unsupported(
              initializer, "Computed enum initializers with direct eval or with cannot preserve member bindings.");
          return;
        }
        // Three first-child steps from the root reach the expression that is checked, classified
        // and printed. await or yield cannot run inside the non-async function that fills the
        // enum.
        var root = expression.root().child(0).child(0).child(0);
        if (suspends(root)) {
          context.unsupported(initializer, "Enum initializers cannot suspend with await or yield.");
          return;
        }
        // Classification uses the decoded enum name and the kinds recorded so far, so E.A, E["A"]
        // or a bare A resolve to earlier members.
        constant = printer.constant(root, ScopeAnalysis.decode(name), constants);
        value = printer.render(root);
      }
      // value is null only when a member without an initializer follows a STRING or COMPUTED
      // member.
      if (value == null) {
        context.unsupported(
            member, "An enum member after a string or computed value needs an initializer.");
        return;
      }
      if (constant == Constant.STRING) {
        output.append("  ").append(access).append(" = ").append(value).append(";\n");
      } else if (constant == Constant.NUMBER) {
        output.append("  ").append(receiver).append("[").append(access).append(" = ").append(value)
            .append("] = ").append(key).append(";\n");
      } else {
        // The fresh constant evaluates the initializer once. The reverse mapping is added only
        // when the runtime result is a number.
        String evaluated = names.fresh("enumValue");
        output.append("  const ").append(evaluated).append(" = ").append(access).append(" = ")
            .append(value).append(";\n")
            .append("  if (typeof ").append(evaluated).append(" === \"number\") ")
            .append(receiver).append("[").append(evaluated).append("] = ").append(key).append(";\n");
      }
      // Recording the kind lets later initializers and later merged declarations classify
      // references to this member.
      constants.put(memberName, constant);
      nextValue = constant == Constant.NUMBER ? access + " + 1" : null;
    }
    // Passing Name || (Name = {}) reuses an object created by an earlier declaration of the same
    // enum, and otherwise creates one.
    output.append("})(").append(name).append(" || (").append(name).append(" = {}));");
    context.replace(node, output.toString());
  }

  /**
   * True when yield or await appears at the expression's own function level. Function-like nodes
   * are not searched, and for object methods only a computed name is searched, because that key is
   * evaluated in the enclosing expression.
   */
  private static boolean suspends(JsNode node) {
    if (Set.of(
            "functionExpression", "functionDeclaration",
            "arrowFunction", "methodDeclaration", "constructorDeclaration")
        .contains(node.kind())) {
      return false;
    }
    if (node.is("objectMember") && node.children().stream().anyMatch(c -> c.is("functionBody"))) {
      return node.child(0).is("computedName") && suspends(node.child(0));
    }
    return node.is("yieldExpression")
        || node.is("unaryExpression") && node.attribute("operator").equals("await")
        || node.children().stream().anyMatch(EnumLoweringPass::suspends);
  }

  /**
   * Accepts numeric and string literals, and unary + or - applied recursively to a non-string
   * literal. For example -5 and - -5 qualify, while -"a" does not.
   */
  private static boolean literal(SyntaxNode node) {
    return node.kind().equals("numericLiteral") || node.kind().equals("stringLiteral")
        || node.kind().equals("unaryExpression")
            && Set.of("+", "-").contains(((ParsedNode) node).attribute("operator"))
            && literal(node.children().get(0)) && !node.children().get(0).kind().equals("stringLiteral");
  }

  /**
   * Prints the transpiled initializer, replacing references to enum member names that no scope
   * inside the initializer binds. Each such name A is printed as receiver[key of A].
   */
  private static final class InitializerPrinter extends JavaScriptPrinter {
    private final ScopeAnalysis scopes;
    private final String receiver;
    private final Map<String, String> keys;

    InitializerPrinter(JsProgram program, String receiver, Map<String, String> keys) {
      super(program);
      this.scopes = new ScopeAnalysis(program);
      this.receiver = receiver;
      this.keys = keys;
    }

    /**
     * Null when the name is not a key of the Binding, or when it resolves to a binding in the
     * initializer's scopes.
     */
    private String reference(JsNode node) {
      String name = ScopeAnalysis.decode(text(node));
      return keys.containsKey(name) && scopes.scope(node).resolve(name) == null
          ? receiver + "[" + keys.get(name) + "]" : null;
    }

    @Override
    protected String render(JsNode node) {
      // Identifiers that are binding names, such as parameters or declared variables, are never
      // rewritten.
      if (node.is("identifier") && node.attribute("bindingName").isEmpty()) {
        var value = reference(node);
        if (value != null) {
          return value;
        }
      }
      // A shorthand property {A} would read A as a variable, so it is expanded to A:receiver[key].
      if (node.is("objectMember") && node.children().size() == 1
          && node.child(0).is("propertyName")) {
        var value = reference(node.child(0));
        if (value != null) {
          return text(node.child(0)) + ":" + value;
        }
      }
      // A shorthand with a default, {A = x}, becomes A:receiver[key]=x, with the default also
      // rendered through this printer.
      if (node.is("objectMember") && node.attribute("shorthandDefault").equals("true")) {
        var value = reference(node.child(0));
        if (value != null) {
          return text(node.child(0)) + ":" + value + "=" + render(node.child(1));
        }
      }
      return super.render(node);
    }

    /**
     * Classifies by expression shape. Literals, parentheses, earlier members, unary + - ~ and
     * arithmetic or bitwise operators over NUMBER operands give NUMBER; + with a STRING side and
     * no COMPUTED side gives STRING; anything else is COMPUTED. Example: with A recorded as
     * NUMBER, A << 2 is NUMBER, "x" + A is STRING and f() is COMPUTED.
     */
    private Constant constant(JsNode node, String enumName, Map<String, Constant> values) {
      if (node.is("numericLiteral")) {
        return Constant.NUMBER;
      }
      if (node.is("stringLiteral")) {
        return Constant.STRING;
      }
      if (node.is("parenthesizedExpression")) {
        return constant(node.child(0), enumName, values);
      }
      if (node.is("identifier")) {
        return values.getOrDefault(ScopeAnalysis.decode(text(node)), Constant.COMPUTED);
      }
      // E.X and E["X"] look X up only when the object is the enum's own decoded name.
      if (node.is("memberExpression") && node.child(0).is("identifier")
          && ScopeAnalysis.decode(text(node.child(0))).equals(enumName)) {
        var key = node.child(1);
        if (key.is("propertyName") || key.is("stringLiteral")) {
          return values.getOrDefault(
              key.is("stringLiteral") ? StringLiterals.decode(text(key)) : ScopeAnalysis.decode(text(key)),
              Constant.COMPUTED);
        }
      }
      var operator = node.attribute("operator");
      if (node.is("unaryExpression") && Set.of("+", "-", "~").contains(operator)
          && constant(node.child(0), enumName, values) == Constant.NUMBER) {
        return Constant.NUMBER;
      }
      if (node.is("binaryExpression") && Set.of(
              "+", "-", "*", "/", "%", "**", "<<", ">>", ">>>", "&", "|", "^").contains(operator)) {
        var left = constant(node.child(0), enumName, values);
        var right = constant(node.child(1), enumName, values);
        if (left == Constant.NUMBER && right == Constant.NUMBER) {
          return Constant.NUMBER;
        }
        // Reached only when at least one side is STRING, since two NUMBER sides returned above.
        if (operator.equals("+") && left != Constant.COMPUTED && right != Constant.COMPUTED) {
          return Constant.STRING;
        }
      }
      return Constant.COMPUTED;
    }
  }
}
