package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.Diagnostic;
import com.weldaza.transpiler.syntax.Token;

import java.util.List;

/** Raw token source used by the grammar parser. */
public interface TokenReader {
  /** Produces the next token under the requested scanner goal. */
  Token next(Goal goal);

  /** Captures reader state before a tentative parse. */
  Checkpoint checkpoint();

  /** Restores reader state. */
  void restore(Checkpoint checkpoint);

  /** Diagnostics discovered while reading. */
  List<Diagnostic> diagnostics();

  /** Lexical goal requested by parser grammar. */
  enum Goal {
    /** Reads a slash as the division operator. */
    DIVISION,
    /** Reads a RegularExpressionLiteral after an operand-expected token. */
    REGULAR_EXPRESSION,
    /** Reads JSX tag-goal punctuators and names. */
    JSX_TAG,
    /** Reads JSX text and punctuators in content. */
    JSX_TEXT
  }

  /** Opaque lexical checkpoint. */
  interface Checkpoint {}
}
