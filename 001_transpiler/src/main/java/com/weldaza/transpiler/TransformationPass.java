package com.weldaza.transpiler;

/** Syntax-to-syntax transformation applied through a TransformationContext. */
@FunctionalInterface
public interface TransformationPass {
  /**
   * Implementations record edits and diagnostics through the given context.
   */
  void transform(TransformationContext context);
}
