/*
 * Parses TypeScript type syntax into generic "type" nodes plus annotation, parameter, argument,
 * signature and object-type nodes. type(minimum) reads a primary form, then postfix suffixes, then
 * binary forms gated by minimum: 3 allows only "is", 2 adds "&", 1 adds "|", 0 adds the
 * conditional extends form. Ambiguous "(" and "<" are settled by trial parses rewound with mark
 * and restore. Only child nodes are kept; operator words, modifiers and signs are consumed without
 * being stored.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayList;
import java.util.Set;

/** Parses TypeScript type syntax. */
final class TypeParser implements GrammarRules.Types {
  private final AbstractParseSession context;
  private final GrammarRules.Bindings bindings;
  private final GrammarRules.Expressions expressions;

  /** Creates a type parser with peer grammars. */
  TypeParser(
      AbstractParseSession context,
      GrammarRules.Bindings bindings,
      GrammarRules.Expressions expressions
  ) {
    this.context = context;
    this.bindings = bindings;
    this.expressions = expressions;
  }

  @Override
  public ParsedNode annotation() {
    context.requireTypeScript();
    var start = context.start();
    context.expect(":");
    return context.node("typeAnnotation", start, type(0));
  }

  @Override
  public ParsedNode typeParameters() {
    context.requireTypeScript();
    var start = context.start();
    context.expect("<");
    var children = new ArrayList<SyntaxNode>();
    do {
      // Variance and const modifiers are consumed and not recorded.
      context.eat("const");
      context.eat("in");
      context.eat("out");
      children.add(bindings.bindingIdentifier());
      if (context.eat("extends")) {
        // A constraint is read at level 1 so it cannot itself take a conditional extends.
        children.add(type(1));
      }
      if (context.eat("=")) {
        children.add(type(0));
      }
    } while (context.eat(",") && !context.peek().text().startsWith(">"));
    context.greater();
    return context.node("typeParameters", start, children);
  }

  @Override
  public ParsedNode typeArguments() {
    context.requireTypeScript();
    var start = context.start();
    context.expect("<");
    var children = new ArrayList<SyntaxNode>();
    do {
      children.add(type(0));
    } while (context.eat(",") && !context.peek().text().startsWith(">"));
    context.greater();
    return context.node("typeArguments", start, children);
  }

  @Override
  public ParsedNode type(int minimum) {
    context.enter();
    try {
      var start = context.start();
      var children = new ArrayList<SyntaxNode>();
      // A leading "|" or "&", as in | A | B: the first member is read at level 3 and the rest by
      // the operator loops below.
      if (context.eat("|") || context.eat("&")) {
        children.add(type(3));
      } else if (Set.of("keyof", "readonly", "unique", "infer", "typeof", "asserts")
          .contains(context.peek().text())) {
        // Prefix operators take a level-3 operand, so keyof A | B groups as (keyof A) | B.
        var operator = context.take().text();
        children.add(type(3));
        // infer U extends X reads the constraint at level 1, so a following "?" stays with the
        // enclosing conditional.
        if (operator.equals("infer") && context.eat("extends")) {
          children.add(type(1));
        }
      } else if (context.at("{")) {
        children.add(objectType());
      } else if (context.eat("[")) {
        while (!context.at("]")) {
          context.eat("...");
          // Named tuple members such as "[name?: T]" have their label skipped; only the type is
          // kept. Without a colon, as in "[T?]", the name is the element type and is read again.
          if (context.identifier(context.peek())
              && (context.nextText().equals(":") || context.nextText().equals("?"))
          ) {
            var mark = context.mark();
            context.take();
            context.eat("?");
            if (!context.eat(":")) {
              context.restore(mark);
            }
          }
          children.add(type(0));
          context.eat("?");
          if (!context.eat(",")) {
            break;
          }
        }
        context.expect("]");
      } else if (context.at("(")
          || context.at("<")
          || context.at("new")
          || context.at("abstract") && context.nextText().equals("new")) {
        // Trial parse as a function or constructor type; only a non-limit TS_SYNTAX failure means
        // "not a function", and anything else propagates.
        var mark = context.mark();
        var function = false;
        try {
          context.eat("abstract");
          context.eat("new");
          if (context.at("<")) {
            typeParameters();
          }
          typeSignatureParameters();
          context.expect("=>");
          function = true;
        } catch (ParseFailure failure) {
          if (failure.limit || !failure.diagnostic.code().equals("TS_SYNTAX")) {
            throw failure;
          }
        }
        // The trial's nodes are discarded, so the position is always rewound and the chosen form
        // is parsed again to build children.
        context.restore(mark);
        if (function) {
          context.eat("abstract");
          context.eat("new");
          if (context.at("<")) {
            children.add(typeParameters());
          }
          children.add(typeSignatureParameters());
          context.expect("=>");
          children.add(type(0));
        } else {
          // Not a function type, so this must be a parenthesized type such as (A | B); a leading
          // "<" or "new" fails here.
          context.expect("(");
          children.add(type(0));
          context.expect(")");
        }
      } else if (context.at("`")) {
        children.add(expressions.template(true));
      } else {
        // A sign allows negative literal types such as -1; the sign itself is not stored.
        if (context.at("-") || context.at("+")) {
          context.take();
        }
        var token = context.peek();
        if (token.kind() != TokenKind.IDENTIFIER
            && token.kind() != TokenKind.KEYWORD
            && token.kind() != TokenKind.STRING
            && token.kind() != TokenKind.NUMBER
            && token.kind() != TokenKind.BIGINT) {
          throw context.failure(token, "Expected type");
        }
        context.take();
        // An import type, import("mod"), needs a string argument.
        if (token.text().equals("import") && context.eat("(")) {
          if (context.peek().kind() != TokenKind.STRING) {
            throw context.failure(context.peek(), "Expected import type string");
          }
          context.take();
          context.expect(")");
        }
      }
      // Postfix suffixes repeat: qualified names A.B, type arguments A<T>, arrays A[] and indexed
      // access A["k"].
      while (true) {
        if (context.eat(".")) {
          bindings.identifierName();
          continue;
        }
        if (context.at("<")) {
          // If the type arguments fail without a limit failure, the "<" is left for the caller.
          var mark = context.mark();
          try {
            children.add(typeArguments());
            continue;
          } catch (ParseFailure failure) {
            if (failure.limit) {
              throw failure;
            }
            context.restore(mark);
          }
        } else if (context.at("[") && !context.newline()) {
          context.take();
          if (!context.at("]")) {
            children.add(type(0));
          }
          context.expect("]");
          continue;
        }
        break;
      }
      // Type predicates such as x is string.
      if (minimum <= 3 && context.eat("is")) {
        children.add(type(0));
      }
      if (minimum <= 2) {
        while (context.eat("&")) {
          children.add(type(3));
        }
      }
      if (minimum <= 1) {
        while (context.eat("|")) {
          children.add(type(2));
        }
      }
      // The check type and extends type are read below level 0, and each branch at level 0, so a
      // conditional in the false branch nests to the right.
      if (minimum == 0 && context.eat("extends")) {
        children.add(type(1));
        context.expect("?");
        children.add(type(0));
        context.expect(":");
        children.add(type(0));
      }
      return context.node("type", start, children);
    } finally {
      context.leave();
    }
  }

  /**
   * A this parameter is consumed without a node; rest and optional markers are dropped too.
   */
  private ParsedNode typeSignatureParameters() {
    var start = context.start();
    context.expect("(");
    var children = new ArrayList<SyntaxNode>();
    while (!context.at(")")) {
      context.eat("...");
      if (context.at("this")) {
        context.take();
      } else {
        children.add(bindings.binding());
      }
      context.eat("?");
      if (context.at(":")) {
        children.add(annotation());
      }
      if (!context.eat(",")) {
        break;
      }
    }
    context.expect(")");
    return context.node("typeSignatureParameters", start, children);
  }

  @Override
  public ParsedNode indexSignature() {
    var start = context.start();
    context.expect("[");
    bindings.bindingIdentifier();
    var children = new ArrayList<SyntaxNode>();
    // A mapped form [K in T as U] versus an index form [k: string]; the key name is read but not
    // kept.
    if (context.eat("in")) {
      children.add(type(0));
      if (context.eat("as")) {
        children.add(type(0));
      }
    } else {
      context.expect(":");
      children.add(type(0));
    }
    context.expect("]");
    // A "+" or "-" before the optional marker is consumed and dropped.
    if (context.at("+") || context.at("-")) {
      context.take();
    }
    context.eat("?");
    context.expect(":");
    children.add(type(0));
    return context.node("indexSignature", start, children);
  }

  @Override
  public ParsedNode objectType() {
    var start = context.start();
    context.expect("{");
    var children = new ArrayList<SyntaxNode>();
    while (!context.at("}")) {
      if (context.eat(";") || context.eat(",")) {
        continue;
      }
      if (context.at("+") || context.at("-")) {
        context.take();
      }
      // readonly is a modifier unless it is itself the member name, as in readonly: string.
      if (context.at("readonly")
          && !Set.of(":", "?", "(").contains(context.nextText())) {
        context.take();
      }
      // Only "[k:" and "[K in" open a signature; any other "[", as in "[Symbol.iterator]()", is a
      // computed member name.
      var signature = false;
      // Peeks past "[" and the next token, then rewinds: ":" or "in" there means a signature.
      if (context.at("[")) {
        var mark = context.mark();
        context.take();
        context.take();
        signature = context.at(":") || context.at("in");
        context.restore(mark);
      }
      if (signature) {
        children.add(indexSignature());
      } else {
        // new ( or new < opens a construct signature; a bare ( or < opens a call signature.
        if (context.at("new") && Set.of("(", "<").contains(context.nextText())) {
          context.take();
        } else if (!context.at("(") && !context.at("<")) {
          bindings.propertyName();
          context.eat("?");
        }
        if (context.at("<")) {
          children.add(typeParameters());
        }
        if (context.at("(")) {
          children.add(typeSignatureParameters());
        }
        if (context.at(":")) {
          children.add(annotation());
        }
      }
      // Members must be separated by ";", ",", a line break or the closing brace.
      if (!context.eat(";") && !context.eat(",") && !context.at("}") && !context.newline()) {
        throw context.failure(context.peek(), "Expected type member separator");
      }
    }
    context.expect("}");
    return context.node("objectType", start, children);
  }
}
