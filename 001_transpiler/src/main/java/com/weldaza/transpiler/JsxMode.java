/*
 * Three modes: JsxLoweringPass returns early under PRESERVE, and JsxOptions validates names under
 * CLASSIC.
 */
package com.weldaza.transpiler;

public enum JsxMode {
  CLASSIC,
  PRESERVE,
  REJECT
}
