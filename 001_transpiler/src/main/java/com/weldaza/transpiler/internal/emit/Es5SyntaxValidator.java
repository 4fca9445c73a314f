/*
 * Checks one syntax-tree node against what an ES5 script may contain and reports each rule it
 * breaks through program.fail. The output flag splits the rules. Module syntax, new.target,
 * regular-expression flags other than g, i and m, supplementary characters in identifier names and
 * a hashbang are checked whether output is true or false. Classes, arrows, templates,
 * destructuring, let and const, shorthand and concise members, spread, for-of, code-point escapes,
 * binary and octal literals, async functions, generators, tagged templates and super are only
 * checked when output is true, that is, on text the lowering should already have rewritten.
 */
package com.weldaza.transpiler.internal.emit;

import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;
import com.weldaza.transpiler.syntax.Token;

final class Es5SyntaxValidator {
  static void validate(JsProgram program, JsNode node, boolean output) {
    if (output
        && (node.attribute("async").equals("true")
            || node.attribute("generator").equals("true")
            || node.is("yieldExpression"))) {
      program.fail(node, "ES5 async functions and generators are not supported");
    }
    if (node.is("importDeclaration")
        || node.is("exportDeclaration")
        || node.is("importExpression")
        || node.is("importMetaExpression")) {
      program.fail(node, "ES5 scripts cannot contain ES modules; bundle modules before selecting ES5");
    }
    if ((output && node.is("taggedTemplateExpression")) || node.is("newTargetExpression")) {
      program.fail(node, "ES5 cannot lower " + node.kind());
    }
    if (node.is("superExpression") && output) {
      program.fail(node, "super remains in ES5 output");
    }
    if (output) {
      if (node.is("classDeclaration")
          || node.is("classExpression")
          || node.is("arrowFunction")
          || node.is("templateLiteral")
          || node.is("computedName")
          || node.is("spreadElement")
          || node.is("objectBinding")
          || node.is("arrayBinding")
          || node.is("restBinding")) {
        program.fail(node, "Modern syntax remains in ES5 output: " + node.kind());
      }
      // Only the first significant token is tested, so a statement opening with let or const fails
      // and one opening with var passes.
      if (node.is("variableStatement")
          && !program.significantTokens(node).get(0).text().equals("var")) {
        program.fail(node, "Block-scoped declaration remains in ES5 output");
      }
      // A parameter counts as simple only when it has exactly one child and no rest attribute; any
      // other shape fails.
      if (node.is("parameter")
          && (node.attribute("rest").equals("true") || node.children().size() != 1)) {
        program.fail(node, "Non-simple parameter remains in ES5 output");
      }
      if (node.is("objectMember")) {
        // A member with a single child has no separate value, which is the shorthand form such as
        // {a}.
        if (node.children().size() == 1) {
          program.fail(node, "Shorthand property remains in ES5 output");
        }
        if (node.children().stream().anyMatch(c -> c.is("parameters"))) {
          Token first = program.significantTokens(node).get(0);
          // A get or set that is the member's own name, as in {get() {}}, is no accessor keyword.
          if (!first.text().equals("get") && !first.text().equals("set")
              || first.range().start() >= node.child(0).range().start()) {
            program.fail(node, "Concise method remains in ES5 output");
          }
        }
      }
      if (node.is("arguments")) {
        for (Token token : program.significantTokens(node)) {
          if (token.text().equals("...")) {
            program.fail(node, "Argument spread remains in ES5 output");
          }
        }
      }
      // For a three-child loop, the source between the first two children is trimmed; when it
      // reads "of", the loop is a for-of.
      if (node.is("forStatement") && node.children().size() == 3) {
        String gap =
            program.source()
                .substring(node.child(0).range().end(), node.child(1).range().start())
                .trim();
        if (gap.equals("of")) {
          program.fail(node, "for-of remains in ES5 output");
        }
      }
      if (node.is("stringLiteral") || node.is("propertyName") || node.is("identifier")) {
        String text = program.text(node);
        // The index also steps over the character after each backslash, so an escaped backslash
        // followed by u{ is not read as a code-point escape.
        for (int i = 0; i < text.length(); i++) {
          if (text.charAt(i) == '\\') {
            if (text.startsWith("\\u{", i)) {
              program.fail(node, "Unicode code-point escape remains in ES5 output");
            }
            i++;
          }
        }
      }
      if (node.is("numericLiteral") || node.is("propertyName")) {
        String text = program.text(node);
        // Only 0b, 0B, 0o and 0O prefixes match; a legacy octal such as 017 or a hex literal such
        // as 0x1F passes.
        if (text.matches("0[bBoO].*")) {
          program.fail(node, "Binary/octal literal remains in ES5 output");
        }
      }
    }
    if (node.is("regularExpression")) {
      String literal = program.text(node);
      // The flags are the characters after the literal's last slash; for /a/gu they are "gu", and
      // the u fails.
      String flags = literal.substring(literal.lastIndexOf('/') + 1);
      for (int i = 0; i < flags.length(); i++) {
        if ("gim".indexOf(flags.charAt(i)) < 0) {
          program.fail(node, "Regular expression flags exceed ES5");
        }
      }
    }
    if (node.is("identifier") || node.is("propertyName")) {
      String raw = program.text(node);
      // Quoted and numeric property names are skipped. The rest are decoded with
      // ScopeAnalysis.decode and scanned for surrogate halves, which is how a supplementary
      // character appears in a Java string.
      if (!raw.startsWith("'") && !raw.startsWith("\"") && !Character.isDigit(raw.charAt(0))) {
        String name = ScopeAnalysis.decode(raw);
        for (int i = 0; i < name.length(); i++) {
          if (Character.isSurrogate(name.charAt(i))) {
            program.fail(
                node,
                "ES5 identifier names cannot contain supplementary Unicode characters; use a quoted property name");
          }
        }
      }
    }
    // The hashbang is detected from the start of the raw source and reported on the program node.
    if (node.is("program") && program.source().startsWith("#!")) {
      program.fail(node, "Hashbang syntax exceeds ES5");
    }
  }
}
