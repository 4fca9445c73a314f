package com.weldaza.transpiler;

/**
 * Controls whether emitted code may rely on the runtime's native BigInt
 * support. {@code REJECT} refuses it; {@code ASSUME_NATIVE} assumes the
 * target runtimes implement BigInt.
 */
public enum BigIntMode { REJECT, ASSUME_NATIVE }
