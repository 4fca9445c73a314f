/*
 * Two constants, INLINE and HOIST_DECLARATIONS, carrying no data or behavior.
 */
package com.weldaza.transpiler;

public enum LoopInitializerMode {
  INLINE,
  HOIST_DECLARATIONS
}
