package com.weldaza.transpiler;

/** Diagnostic reporting completeness. */
public enum DiagnosticMode { FIRST_ERROR, COLLECT }
