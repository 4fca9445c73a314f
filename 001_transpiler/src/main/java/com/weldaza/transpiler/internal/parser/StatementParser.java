/*
 * Parses the statement level of JavaScript and TypeScript source: statement lists, blocks, control
 * flow, labels and jumps. Declarations are handed to the peer grammars. statement() switches on
 * the next token's text and either builds the node itself or delegates to bindings, functions,
 * classes or declarations. Words that can also be identifiers get a lookahead first and fall back
 * to expressionStatement. Loops, switches and labels raise counters or add names in
 * context.grammar around their bodies, and jump() reads that state to accept or reject return,
 * break and continue. When context.collect() is on, statements() recovers from a failure and goes
 * on with the next statement.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Parses statements, labels and statement-level forms. */
final class StatementParser implements GrammarRules.Statements {
  /**
   * Shared parse session: token cursor, node builders, failure creation and the mutable grammar
   * state that all peer grammars read and write.
   */
  private final AbstractParseSession context;
  private final GrammarRules.Bindings bindings;
  private final GrammarRules.Functions functions;
  private final GrammarRules.Classes classes;
  private final GrammarRules.Declarations declarations;
  private final GrammarRules.Types types;
  private final GrammarRules.Expressions expressions;

  /** Creates a statement parser with peer grammars. */
  StatementParser(
      AbstractParseSession context,
      GrammarRules.Bindings bindings,
      GrammarRules.Functions functions,
      GrammarRules.Classes classes,
      GrammarRules.Declarations declarations,
      GrammarRules.Types types,
      GrammarRules.Expressions expressions
  ) {
    this.context = context;
    this.bindings = bindings;
    this.functions = functions;
    this.classes = classes;
    this.declarations = declarations;
    this.types = types;
    this.expressions = expressions;
  }

  @Override
  public List<SyntaxNode> statements(boolean block, boolean directives) {
    var children = new ArrayList<SyntaxNode>();
    // Stops at end of input, or at a closing brace only when reading a block body; at top level a
    // stray "}" still goes to statement().
    while (!context.end() && (!block || !context.at("}"))) {
      // Decided before parsing: a statement starting with a string token while the directive
      // prologue is still open.
      var directive = directives && context.peek().kind() == TokenKind.STRING;
      // Token position and grammar state are both captured before each statement, so
      // context.recover can roll back a statement that failed partway.
      var checkpoint = context.collect() ? context.mark() : null;
      var grammar = context.collect() ? context.grammar.copy() : null;
      ParsedNode statement;
      try {
        statement = statement();
      } catch (ParseFailure failure) {
        // Without diagnostic collection the first failure aborts the whole parse.
        if (!context.collect()) {
          throw failure;
        }
        context.recover(failure, checkpoint, grammar);
        // A failed statement also closes the prologue, so a later "use strict" string no longer
        // turns on strict mode.
        directives = false;
        continue;
      }
      children.add(statement);
      // Only a bare string literal counts as a directive; "use strict".length; yields an
      // expressionStatement whose child is not a stringLiteral, so it closes the prologue.
      if (directive
          && statement.kind().equals("expressionStatement")
          && statement.children().size() == 1
          && statement.children().get(0).kind().equals("stringLiteral")
      ) {
        var value = context.text(statement.children().get(0));
        // Compares raw source text including quotes, so both quote styles match but a spelling
        // with escapes does not.
        if (value.equals("\"use strict\"") || value.equals("'use strict'")) {
          context.grammar.strict = true;
        }
      } else {
        // The first non-directive statement ends the prologue for the rest of the list.
        directives = false;
      }
    }
    return children;
  }

  @Override
  public ParsedNode statement() {
    // Paired with leave() in the finally block, so each enter is matched even when a ParseFailure
    // escapes.
    context.enter();
    try {
      var start = context.start();
      // Dispatch is on token text rather than kind, so contextual words such as type, declare and
      // using reach their cases; each ambiguous case looks ahead and can fall back to an
      // expression statement.
      return switch (context.peek().text()) {
        case ";" -> context.leaf("emptyStatement");
        case "{" -> block(false);
        case "@" -> {
          // Decorators are read first; what follows must begin with class, abstract or export.
          var decorators = DecoratorParser.parse(context, expressions, types);
          if (!context.at("class") && !context.at("abstract") && !context.at("export")) {
            throw context.failure(context.peek(), "Decorators require a class declaration");
          }
          // A non-export path re-enters statement(); "abstract" not followed by class comes back
          // as an expression statement and is rejected by the kind check below.
          var declaration =
              context.at("export") ? declarations.moduleDeclaration(true) : statement();
          var result = declaration;
          // For a namespace export the class is its first child; the decorators are wrapped around
          // that class and the result is put in a new namespaceExport node.
          if (result.kind().equals("namespaceExport")) {
            var exported = (ParsedNode) result.children().get(0);
            if (!exported.kind().equals("classDeclaration")
                && !exported.kind().equals("classExpression")
            ) {
              throw context.failure(context.last(), "Decorators require a class declaration");
            }
            decorators.add(exported);
            yield context.node(
                "namespaceExport",
                start,
                context.node("decoratedDeclaration", start, decorators)
            );
          }
          // The single-child export is unwrapped only for the kind check; the original export node
          // is what is added as the last decorator child.
          if (result.kind().equals("exportDeclaration") && result.children().size() == 1) {
            result = (ParsedNode) result.children().get(0);
          }
          if (!result.kind().equals("classDeclaration")
              && !result.kind().equals("classExpression")
              && !result.kind().equals("decoratedDeclaration")
          ) {
            throw context.failure(context.last(), "Decorators require a class declaration");
          }
          decorators.add(declaration);
          yield context.node("decoratedDeclaration", start, decorators);
        }
        case "interface" -> {
          context.requireTypeScript();
          yield declarations.interfaceDeclaration();
        }
        case "type" -> {
          // type is an alias only when an identifier follows, so type = 1 parses as an assignment.
          if (!identifierAfter()) {
            yield expressionStatement(start);
          }
          context.requireTypeScript();
          yield declarations.typeAlias();
        }
        case "declare" -> {
          // These next tokens show declare used as an ordinary identifier, as in declare(x),
          // declare.y or declare = 1.
          if (Set.of("=", ";", "(", ".").contains(context.nextText())) {
            yield expressionStatement(start);
          }
          context.requireTypeScript();
          yield declarations.ambient();
        }
        case "namespace", "module" -> {
          // Inside an ambient context the identifier-use check is skipped and the namespace form
          // is always taken.
          if (context.grammar.ambientContext) {
            yield declarations.ambientNamespace();
          }
          if (Set.of("=", ";", "(", ".").contains(context.nextText())) {
            yield expressionStatement(start);
          }
          context.requireTypeScript();
          yield declarations.namespaceDeclaration();
        }
        case "enum" -> {
          context.requireTypeScript();
          yield declarations.enumDeclaration();
        }
        case "const" -> {
          // const enum is a TypeScript enum; any other const is a variable declaration.
          if (context.nextText().equals("enum")) {
            context.requireTypeScript();
            yield declarations.enumDeclaration();
          }
          yield bindings.variables(true);
        }
        case "let", "var" -> bindings.variables(true);
        case "using" -> {
          // A using declaration needs an identifier on the same line, so using(x) and using
          // followed by a line break parse as expressions.
          if (resourceAhead()) {
            yield bindings.variables(true);
          }
          yield expressionStatement(start);
        }
        case "await" -> {
          // Only await using declares variables; any other await starts an expression.
          if (context.nextText().equals("using")) {
            yield bindings.variables(true);
          }
          yield expressionStatement(start);
        }
        case "abstract" -> {
          if (context.nextText().equals("class")) {
            context.requireTypeScript();
            yield classes.classDeclaration(false);
          }
          yield expressionStatement(start);
        }
        case "class" -> classes.classDeclaration(false);
        case "function" -> functions.function(false);
        case "async" -> {
          if (context.nextText().equals("function")) {
            yield functions.function(false);
          }
          yield expressionStatement(start);
        }
        case "import" -> {
          if (Set.of("(", ".").contains(context.nextText())) {
            yield expressionStatement(start);
          }
          yield declarations.moduleDeclaration(false);
        }
        case "export" -> declarations.moduleDeclaration(true);
        case "if" -> {
          context.take();
          context.expect("(");
          var condition = expressions.expression(1);
          context.expect(")");
          // An else binds to the nearest if, because the inner statement() call consumes its own
          // else first.
          var children = new ArrayList<>(List.<SyntaxNode>of(condition, statement()));
          if (context.eat("else")) {
            children.add(statement());
          }
          yield context.node("ifStatement", start, children);
        }
        case "for" -> forStatement();
        case "while", "do" -> loop();
        case "switch" -> switchStatement();
        case "try" -> tryStatement();
        case "return", "throw", "break", "continue" -> jump();
        case "debugger" -> {
          context.take();
          context.semicolon();
          yield context.node("debuggerStatement", start);
        }
        case "with" -> {
          // strict is set by a directive seen earlier in statements().
          if (context.grammar.strict) {
            throw context.failure(context.peek(), "with is forbidden in strict mode");
          }
          context.take();
          context.expect("(");
          var object = expressions.expression(1);
          context.expect(")");
          yield context.node("withStatement", start, object, statement());
        }
        default -> expressionStatement(start);
      };
    } finally {
      context.leave();
    }
  }

  /**
   * Lookahead: the mark is restored, so no token is consumed whatever the result.
   */
  private boolean resourceAhead() {
    var mark = context.mark();
    context.take();
    var result = !context.newline() && context.identifier(context.peek());
    context.restore(mark);
    return result;
  }

  /**
   * Unlike resourceAhead, this ignores line breaks, so type and a name on the next line still form
   * an alias.
   */
  private boolean identifierAfter() {
    var mark = context.mark();
    context.take();
    var result = context.identifier(context.peek());
    context.restore(mark);
    return result;
  }

  private ParsedNode expressionStatement(int start) {
    // A label is an identifier directly followed by ":".
    if (context.identifier(context.peek()) && context.nextText().equals(":")) {
      var label = context.take().text();
      context.expect(":");
      // Labels are removed after their body, so only nesting duplicates fail: a: a: x; is
      // rejected, but a: x; a: y; is accepted.
      if (!context.grammar.labels.add(label)) {
        throw context.failure(context.last(), "Duplicate label");
      }
      // Only labels placed directly on for, while or do become continue targets.
      var iteration = Set.of("for", "while", "do").contains(context.peek().text());
      if (iteration) {
        context.grammar.iterationLabels.add(label);
      }
      var body = statement();
      context.grammar.labels.remove(label);
      context.grammar.iterationLabels.remove(label);
      return context.node("labelledStatement", start, body).with("name", label);
    }
    var value = expressions.expression(1);
    context.semicolon();
    return context.node("expressionStatement", start, value);
  }

  @Override
  public ParsedNode block(boolean functionBody) {
    var start = context.start();
    context.expect("{");
    // Only function bodies open a directive prologue; plain blocks never set strict mode.
    var children = statements(true, functionBody);
    context.expect("}");
    return context.node(functionBody ? "functionBody" : "block", start, children);
  }

  private ParsedNode forStatement() {
    var start = context.start();
    context.expect("for");
    var awaiting = context.eat("await");
    context.expect("(");
    var children = new ArrayList<SyntaxNode>();
    // allowIn is off while reading the loop head so "in" ends the initializer instead of acting as
    // a binary operator; the finally restores it even on failure.
    var oldIn = context.grammar.allowIn;
    context.grammar.allowIn = false;
    try {
      if (!context.at(";")) {
        children.add(
            Set.of("var", "let", "const", "using").contains(context.peek().text())
                || context.at("await") && context.nextText().equals("using")
                ? bindings.variables(false)
                : expressions.expression(1)
        );
      }
    } finally {
      context.grammar.allowIn = oldIn;
    }
    // The operator is kept, "" for a classic loop, so for-in and for-of stay apart in the tree.
    var operator = "";
    if (context.at("in") || context.at("of")) {
      operator = context.take().text();
      if (awaiting && !operator.equals("of")) {
        throw context.failure(context.last(), "for await requires of");
      }
      if (children.isEmpty()) {
        throw context.failure(context.last(), "Missing loop binding");
      }
      // The head is either a variableStatement from bindings or a plain expression.
      var init = (ParsedNode) children.get(0);
      if (init.kind().equals("variableStatement")) {
        if (init.children().size() != 1) {
          throw context.failure(context.last(), "Loop requires one binding");
        }
        var declaration = init.children().get(0);
        // The declaration's first child is the binding; any later child other than a type
        // annotation or modifier is an initializer, so for (let x = 0 in o) fails.
        if (declaration.children().stream()
            .skip(1)
            .anyMatch(node -> !Set.of("typeAnnotation", "typeModifier").contains(node.kind()))) {
          throw context.failure(context.last(), "for-in/of binding cannot have an initializer");
        }
      } else {
        // An expression head must be an assignment target, as in for (a.b of list).
        expressions.requireAssignable(init, true);
      }
      children.add(expressions.expression(operator.equals("of") ? 2 : 1));
    } else {
      if (awaiting) {
        throw context.failure(context.peek(), "for await requires of");
      }
      context.expect(";");
      if (!context.at(";")) {
        children.add(expressions.expression(1));
      }
      context.expect(";");
      if (!context.at(")")) {
        children.add(expressions.expression(1));
      }
    }
    context.expect(")");
    // The loop counter covers only the body, so break or continue in the head is not counted as
    // inside this loop; the finally undoes it on failure.
    context.grammar.loops++;
    try {
      children.add(statement());
    } finally {
      context.grammar.loops--;
    }
    // Attributes are strings: await is "true" or "false", operator is "", "in" or "of".
    return context.node("forStatement", start, children).with(
        "await",
        Boolean.toString(awaiting)
    ).with("operator", operator);
  }

  private ParsedNode loop() {
    var start = context.start();
    var doLoop = context.eat("do");
    var children = new ArrayList<SyntaxNode>();
    // Here the counter covers the whole statement, including the while condition.
    context.grammar.loops++;
    try {
      if (doLoop) {
        children.add(statement());
      }
      context.expect("while");
      context.expect("(");
      children.add(expressions.expression(1));
      context.expect(")");
      if (!doLoop) {
        children.add(statement());
      } else {
        // The semicolon after do-while is optional and is consumed if present.
        context.eat(";");
      }
    } finally {
      context.grammar.loops--;
    }
    return context.node(doLoop ? "doStatement" : "whileStatement", start, children);
  }

  private ParsedNode switchStatement() {
    var start = context.start();
    context.take();
    context.expect("(");
    // Children form one flat list: the discriminant, then case tests and clause statements in
    // source order; default adds no node, so clause boundaries are not recorded.
    var children = new ArrayList<SyntaxNode>(List.of(expressions.expression(1)));
    context.expect(")");
    context.expect("{");
    var defaultSeen = false;
    // The switch counter lets an unlabelled break through in jump() but not a continue.
    context.grammar.switches++;
    try {
      while (!context.at("}")) {
        if (context.eat("case")) {
          children.add(expressions.expression(1));
        } else {
          // Any token other than case or default at a clause start fails here.
          context.expect("default");
          if (defaultSeen) {
            throw context.failure(context.last(), "Duplicate default clause");
          }
          defaultSeen = true;
        }
        context.expect(":");
        while (!context.at("case") && !context.at("default") && !context.at("}")) {
          children.add(statement());
        }
      }
      context.expect("}");
    } finally {
      context.grammar.switches--;
    }
    return context.node("switchStatement", start, children);
  }

  private ParsedNode tryStatement() {
    var start = context.start();
    context.take();
    var children = new ArrayList<SyntaxNode>(List.of(block(false)));
    var handler = false;
    if (context.eat("catch")) {
      handler = true;
      // The catch binding is optional, so catch { } is accepted.
      if (context.eat("(")) {
        children.add(bindings.binding());
        if (context.at(":")) {
          children.add(types.annotation());
        }
        context.expect(")");
      }
      children.add(block(false));
    }
    if (context.eat("finally")) {
      handler = true;
      children.add(block(false));
    }
    if (!handler) {
      throw context.failure(context.peek(), "try requires catch or finally");
    }
    return context.node("tryStatement", start, children);
  }

  private ParsedNode jump() {
    var start = context.start();
    var keyword = context.take();
    var kind = keyword.text();
    var children = new ArrayList<SyntaxNode>();
    // functionDepth is maintained elsewhere; zero means top level.
    if (kind.equals("return") && context.grammar.functionDepth == 0) {
      throw context.failure(keyword, "return outside function");
    }
    // Line break before the next token: a label or return value must be on the same line, so
    // return followed by a line break returns nothing.
    var lineBreak = context.newline();
    if (kind.equals("throw") && lineBreak) {
      throw context.failure(context.peek(), "Line terminator after throw");
    }
    if (kind.equals("break") || kind.equals("continue")) {
      var label =
          !lineBreak && context.identifier(context.peek()) ? context.take().text() : "";
      if (!label.isEmpty()) {
        // continue must name an iteration label; break may name any enclosing label.
        var names = kind.equals("continue")
            ? context.grammar.iterationLabels
            : context.grammar.labels;
        if (!names.contains(label)) {
          throw context.failure(keyword, "Unknown jump label");
        }
      }
      // With no label: break needs a loop or switch, continue needs a loop, so continue inside
      // only a switch fails.
      if (label.isEmpty()
          && context.grammar.loops == 0
          && (kind.equals("continue") || context.grammar.switches == 0)
      ) {
        throw context.failure(keyword, "Jump outside loop/switch");
      }
    } else if (!lineBreak && !context.at(";") && !context.at("}") && !context.end()) {
      children.add(expressions.expression(1));
    } else if (kind.equals("throw")) {
      throw context.failure(context.peek(), "throw requires an expression");
    }
    context.semicolon();
    // The node kind comes from the keyword, e.g. returnStatement or breakStatement.
    return context.node(kind + "Statement", start, children);
  }

}
