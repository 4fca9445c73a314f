package com.weldaza.transpiler;

/** Expected output file kind. */
public enum OutputKind { JAVASCRIPT, JSX }
