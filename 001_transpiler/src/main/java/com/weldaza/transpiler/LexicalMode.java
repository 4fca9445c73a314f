/*
 * Two constants, STRICT and LOOSE, carrying no data or behavior.
 */
package com.weldaza.transpiler;

public enum LexicalMode {
  STRICT,
  LOOSE
}
