/*
 * Three constants, PRESERVE, COMMONJS and SCRIPT, carrying no data or behavior.
 */
package com.weldaza.transpiler;

public enum ModuleKind {
  PRESERVE,
  COMMONJS,
  SCRIPT
}
