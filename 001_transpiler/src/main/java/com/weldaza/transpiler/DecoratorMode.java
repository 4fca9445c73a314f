package com.weldaza.transpiler;

/** Selects the decorator semantics emitted for downlevel output. */
public enum DecoratorMode {
    /** ECMAScript decorators. */
    STANDARD,
    /** TypeScript-compatible legacy decorators. */
    LEGACY
}
