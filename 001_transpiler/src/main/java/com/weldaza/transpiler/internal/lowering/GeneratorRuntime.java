/*
 * Holds the JavaScript source of a generator helper that lowered code can emit under a chosen
 * function name. The helper builds an iterator whose next, throw and return all go through one
 * resume routine. Resume calls the compiled body with a shared state object {pc, value, error,
 * handlers} and acts on the operation each call returns, until a yield, a completion or a thrown
 * error ends the step. Its running, started and completed flags reject reentry, and a throw or
 * return before the first next completes the generator without running the body.
 */
package com.weldaza.transpiler.internal.lowering;

/**
 * For yield*, the helper keeps a delegate iterator across resumes. The resume kind goes to the
 * delegate's next (read once), throw or return, and a result that is not done is returned to the
 * caller unchanged. A done result either becomes state.value or, for return, completes the
 * generator. Without Symbol.iterator, only arrays and strings are iterable; strings step by code
 * point, joining a high surrogate (55296–56319) with a following low surrogate (56320–57343).
 */
final class GeneratorRuntime {
    /**
     * Each body call returns an operation array: [0,pc,depth] jumps to pc after unwinding frames
     * above depth, [1,v] yields, [2,v] returns, [3,e] throws, [4,x] delegates to x, and [5] ends a
     * finally block, popping the top frame and resuming its pending operation. A frame's phase is
     * 0 in try, 1 in catch and 2 in finally, and an absent caught or cleanup pc is negative.
     * Example: frame {phase:0,caught:10,cleanup:20} with [3,e] sets error e and pc 10. A later
     * [2,v] goes to pc 20 with pending [2,v], and [5] then yields {value:v,done:true}.
     */
    private static final String CODE = "function @GENERATOR@(receiver, body, prototype) {\n" +
            "  var state = {pc:0, value:void 0, error:void 0, handlers:[]};\n" +
            "  var running = false, started = false, completed = false, delegate, delegateNext;\n" +
            "  var iterator = Object.create(prototype || Object.prototype);\n" +
            "  function object(value) {\n" +
            "    if (value === null || (typeof value !== 'object' && typeof value !== 'function')) throw new TypeError('Iterator result is not an object');\n" +
            "    return value;\n" +
            "  }\n" +
            "  function iterable(value) {\n" +
            "    var method = typeof Symbol !== 'undefined' && Symbol.iterator && value != null ? value[Symbol.iterator] : null;\n" +
            "    if (method != null) return object(Function.prototype.call.call(method, value));\n" +
            "    if (Object.prototype.toString.call(value) !== '[object Array]' && typeof value !== 'string') throw new TypeError('Value is not iterable');\n" +
            "    var i = 0;\n" +
            "    return {next:function(){\n" +
            "      if (i >= value.length) return {value:void 0, done:true};\n" +
            "      var item = value[i++];\n" +
            "      if (typeof value === 'string' && item.charCodeAt(0) >= 55296 && item.charCodeAt(0) <= 56319 && i < value.length && value.charCodeAt(i) >= 56320 && value.charCodeAt(i) <= 57343) item += value[i++];\n" +
            "      return {value:item, done:false};\n" +
            "    }};\n" +
            "  }\n" +
            "  function resume(kind, value) {\n" +
            "    if (this !== iterator) throw new TypeError('Invalid generator receiver');\n" +
            "    if (running) throw new TypeError('Generator is already running');\n" +
            "    if (completed || (!started && kind !== 'next')) {\n" +
            "      completed = true;\n" +
            "      if (kind === 'throw') throw value;\n" +
            "      return {value:kind === 'return' ? value : void 0, done:true};\n" +
            "    }\n" +
            "    running = true;\n" +
            "    var operation = null, result, method, frame;\n" +
            "    if (!started) {started = true; value = void 0;}\n" +
            "    if (!delegate) {\n" +
            "      state.value = value;\n" +
            "      if (kind === 'throw') operation = [3,value];\n" +
            "      else if (kind === 'return') operation = [2,value];\n" +
            "    }\n" +
            "    try {\n" +
            "      while (true) {\n" +
            "        if (delegate) {\n" +
            "          try {\n" +
            "            method = kind === 'next' ? delegateNext : delegate[kind];\n" +
            "            if (method == null) {\n" +
            "              if (kind === 'throw') {\n" +
            "                method = delegate.return;\n" +
            "                if (method != null) object(Function.prototype.call.call(method, delegate));\n" +
            "                throw new TypeError('Delegate has no throw method');\n" +
            "              }\n" +
            "              if (kind === 'return') {operation = [2,value]; delegate = null;}\n" +
            "              else throw new TypeError('Delegate has no next method');\n" +
            "            } else {\n" +
            "              result = object(Function.prototype.call.call(method, delegate, value));\n" +
            "              if (!result.done) return result;\n" +
            "              delegate = null;\n" +
            "              if (kind === 'return') operation = [2,result.value];\n" +
            "              else {state.value = result.value; operation = null;}\n" +
            "            }\n" +
            "          } catch (error) {delegate = null; operation = [3,error];}\n" +
            "          kind = 'next';value = void 0;\n" +
            "        }\n" +
            "        if (operation) {\n" +
            "          if (operation[0] === 1) return {value:operation[1],done:false};\n" +
            "          if (operation[0] === 4) {\n" +
            "            try {delegate = iterable(operation[1]);delegateNext = delegate.next;operation = null;kind = 'next';value = void 0;continue;}\n" +
            "            catch (error) {delegate = null;operation = [3,error];}\n" +
            "          }\n" +
            "          if (operation[0] === 5) {frame = state.handlers.pop();operation = frame.pending;}\n" +
            "          while (state.handlers.length && (operation[0] !== 0 || state.handlers.length > operation[2])) {\n" +
            "            frame = state.handlers[state.handlers.length - 1];\n" +
            "            if (operation[0] === 3 && frame.phase === 0 && frame.caught >= 0) {\n" +
            "              frame.phase = 1;state.error = operation[1];state.pc = frame.caught;operation = null;break;\n" +
            "            }\n" +
            "            if (frame.phase < 2 && frame.cleanup >= 0) {\n" +
            "              frame.phase = 2;frame.pending = operation;state.pc = frame.cleanup;operation = null;break;\n" +
            "            }\n" +
            "            state.handlers.pop();\n" +
            "          }\n" +
            "          if (operation) {\n" +
            "            if (operation[0] === 0) {state.pc = operation[1];operation = null;}\n" +
            "            else {\n" +
            "              completed = true;\n" +
            "              if (operation[0] === 3) throw operation[1];\n" +
            "              return {value:operation[1],done:true};\n" +
            "            }\n" +
            "          }\n" +
            "        }\n" +
            "        try {operation = Function.prototype.call.call(body, receiver, state);}\n" +
            "        catch (error) {operation = [3,error];}\n" +
            "      }\n" +
            "    } finally {running = false;}\n" +
            "  }\n" +
            "  iterator.next = function(value){return resume.call(this,'next',value);};\n" +
            "  iterator.throw = function(value){return resume.call(this,'throw',value);};\n" +
            "  iterator.return = function(value){return resume.call(this,'return',value);};\n" +
            "  if (typeof Symbol !== 'undefined' && Symbol.iterator) iterator[Symbol.iterator] = function(){return this;};\n" +
            "  return iterator;\n" +
            "}\n";

    private GeneratorRuntime() {}

    static String source(String name) {
        return CODE.replace("@GENERATOR@", name);
    }
}
