/*
 * Seven constants: AUTO followed by TS, TSX, MTS, CTS, JS and JSX.
 */
package com.weldaza.transpiler;

public enum MediaType {
  AUTO,
  TS,
  TSX,
  MTS,
  CTS,
  JS,
  JSX
}
