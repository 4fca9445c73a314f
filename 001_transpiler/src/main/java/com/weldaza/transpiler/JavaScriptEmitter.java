package com.weldaza.transpiler;

/** Emits JavaScript for a source text and target. */
@FunctionalInterface
public interface JavaScriptEmitter {
  /**
   * Produces the result for one named source, compiled for the given target.
   */
  TranspileResult emit(String sourceName, String source, JavaScriptTarget target);
}
