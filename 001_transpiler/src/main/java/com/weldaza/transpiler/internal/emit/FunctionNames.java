/*
 * Builds a JavaScript statement that sets the name property of a function value. Both value and
 * name are spliced in as source text, so name must already be an expression such as a quoted
 * string. STRICT mode emits a direct Object.defineProperty call. The other modes emit an inline
 * function. It defines name when the property is absent and the object is extensible. It redefines
 * name when the property is configurable. Otherwise it only overwrites a writable data property.
 */
package com.weldaza.transpiler.internal.emit;

import com.weldaza.transpiler.FunctionNameMode;

public final class FunctionNames {
  private FunctionNames() {}

  public static String statement(String value, String name, FunctionNameMode mode) {
    return statement(value, name, mode, false);
  }

  /**
   * The inferred variant adds an early return, so a name property that already holds a non-string
   * value is left unchanged.
   */
  public static String inferredStatement(String value, String name, FunctionNameMode mode) {
    return statement(value, name, mode, true);
  }

  private static String statement(
      String value, String name, FunctionNameMode mode, boolean stringOnly) {
    if (mode == FunctionNameMode.STRICT) {
      return "Object.defineProperty("
          + value
          + ",'name',{value:"
          + name
          + ",configurable:true});";
    }
    return "(function(value,name){var d=Object.getOwnPropertyDescriptor(value,'name');"
        + (stringOnly ? "if(d&&typeof d.value!=='string')return;" : "")
        + "if(!d){if(Object.isExtensible(value))Object.defineProperty(value,'name',{value:name,"
        + "writable:false,enumerable:false,configurable:true});}"
        + "else if(d.configurable)Object.defineProperty(value,'name',"
        + "{value:name,writable:false,enumerable:false,configurable:true});"
        + "else if(Object.prototype.hasOwnProperty.call(d,'value')&&d.writable)"
        + "Object.defineProperty(value,'name',{value:name});})("
        + value
        + ","
        + name
        + ");";
  }
}
