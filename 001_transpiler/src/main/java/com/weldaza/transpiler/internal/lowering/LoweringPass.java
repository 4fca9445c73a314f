/*
 * Contract for a lowering step that turns a parsed program into output source text.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.internal.js.JsProgram;

public interface LoweringPass {
    String lower(JsProgram program);
}
