/*
 * Four values for the target passed to JavaScriptEmitter.emit: PRESERVE, ES6, ES2021, ES5.
 */
package com.weldaza.transpiler;

public enum JavaScriptTarget {
  PRESERVE,
  ES6,
  ES2021,
  ES5
}
