package com.weldaza.transpiler;

/** Source map emission policy. */
public enum SourceMapMode { NONE, INLINE, EXTERNAL }
