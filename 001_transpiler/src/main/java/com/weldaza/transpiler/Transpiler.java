package com.weldaza.transpiler;

/** TypeScript-to-JavaScript transpiler. */
public interface Transpiler {
  /** Transpiles {@code source} and returns the output together with its diagnostics. */
  TranspileResult transpile(String sourceName, String source);
}
