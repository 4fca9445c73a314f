/*
 * Two constants, STRICT and BEST_EFFORT, carrying no data or behavior.
 */
package com.weldaza.transpiler;

public enum FunctionNameMode {
  STRICT,
  BEST_EFFORT
}
