/*
 * Holds JavaScript helper functions, as source text, that emitted code calls to apply decorators;
 * each constant defines one function named after the constant.
 */
package com.weldaza.transpiler;

// JavaScript source of the helper functions used for decorator support.
final class DecoratorHelpers {
    private DecoratorHelpers() {}

    /**
     * Converts a value to the key form JavaScript uses by defining it as a property on an empty
     * object and reading it back: the string name if there is one, otherwise the symbol.
     */
    static final String KEY =
            "function KEY(value) {\n" +
                    "  var object = {}; Object.defineProperty(object, value, {value: 0});\n" +
                    "  var names = Object.getOwnPropertyNames(object);\n" +
                    "  return names.length ? names[0] : Object.getOwnPropertySymbols(object)[0];\n" +
                    "}\n";

    /**
     * Applies decorators from last to first, and each one replaces the running result only when it
     * returns a truthy value. With kind 0, each decorator receives only the target and the final
     * result is returned. Kind 1 starts from undefined. Other kinds start from the target's own
     * descriptor for key, and kind 2 writes a truthy final descriptor back.
     */
    static final String LEGACY =
            "function LEGACY(decorators, target, key, kind) {\n" +
                    "  var result = kind === 0 ? target : kind === 1 ? void 0 : Object.getOwnPropertyDescriptor(target, key);\n" +
                    "  for (var i = decorators.length - 1; i >= 0; i--) {\n" +
                    "    var decorator = decorators[i];\n" +
                    "    var next = kind === 0 ? decorator(result) : decorator(target, key, result);\n" +
                    "    if (next) result = next;\n" +
                    "  }\n" +
                    "  if (kind === 0) return result;\n" +
                    "  if (kind === 2 && result) Object.defineProperty(target, key, result);\n" +
                    "}\n";

    /**
     * Adapts a parameter decorator to the two-argument form by appending the captured index as a
     * third argument.
     */
    static final String PARAM =
            "function PARAM(index, decorator) { return function(target, key) { decorator(target, key, index); }; }\n";

    /**
     * Calls each initializer in order with receiver as this. When a third argument is passed, even
     * undefined, the value is threaded through, so RUN(o, [f, g], 1) returns g.call(o, f.call(o,
     * 1)); otherwise it returns receiver.
     */
    static final String RUN =
            "function RUN(receiver, initializers, value) {\n" +
                    "  var supplied = arguments.length > 2;\n" +
                    "  for (var i = 0; i < initializers.length; i++) {\n" +
                    "    if (supplied) value = initializers[i].call(receiver, value);\n" +
                    "    else initializers[i].call(receiver);\n" +
                    "  }\n" +
                    "  return supplied ? value : receiver;\n" +
                    "}\n";

    /**
     * Applies decorators from last to first to the class, to the field's undefined value, or to
     * the function taken from the method, getter or setter descriptor. A decorator must return
     * undefined or a function, and addInitializer throws once the loop ends. Field results are
     * unshifted onto initializers, so for decorators [a, b] the result of a runs ahead of the
     * result of b. Other results replace the value, which is written back into the descriptor and
     * returned.
     */
    static final String STANDARD =
            "function STANDARD(decorators, target, key, kind, isStatic, initializers, extras, metadata) {\n" +
                    "  var descriptor = kind === 'class' || kind === 'field' ? null : Object.getOwnPropertyDescriptor(target, key);\n" +
                    "  var value = kind === 'class' ? target : kind === 'field' ? void 0 : descriptor[kind === 'method' ? 'value' : kind === 'getter' ? 'get' : 'set'];\n" +
                    "  var active = true;\n" +
                    "  function apply(decorator, current) {\n" +
                    "    var context = {kind: kind, name: key, metadata: metadata, addInitializer: function(initializer) {\n" +
                    "      if (!active) throw new TypeError('Decorator initialization has finished');\n" +
                    "      if (typeof initializer !== 'function') throw new TypeError('Initializer must be a function');\n" +
                    "      extras.push(initializer);\n" +
                    "    }};\n" +
                    "    if (kind !== 'class') {\n" +
                    "      context.static = isStatic; context.private = false;\n" +
                    "      context.access = {has: function(object) { return key in object; }};\n" +
                    "      if (kind !== 'setter') context.access.get = function(object) { return object[key]; };\n" +
                    "      if (kind === 'field' || kind === 'setter') context.access.set = function(object, value) { object[key] = value; };\n" +
                    "    }\n" +
                    "    var result;\n" +
                    "    result = decorator(current, context);\n" +
                    "    if (result !== void 0 && typeof result !== 'function') throw new TypeError('Decorator must return a function or undefined');\n" +
                    "    return result;\n" +
                    "  }\n" +
                    "  for (var i = decorators.length - 1; i >= 0; i--) {\n" +
                    "    var result = apply(decorators[i], value);\n" +
                    "    if (result !== void 0) {\n" +
                    "      if (kind === 'field') initializers.unshift(result); else value = result;\n" +
                    "    }\n" +
                    "  }\n" +
                    "  active = false;\n" +
                    "  if (descriptor) {\n" +
                    "    descriptor[kind === 'method' ? 'value' : kind === 'getter' ? 'get' : 'set'] = value;\n" +
                    "    Object.defineProperty(target, key, descriptor);\n" +
                    "  }\n" +
                    "  return value;\n" +
                    "}\n\n";
}
