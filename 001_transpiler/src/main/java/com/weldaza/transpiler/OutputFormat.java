package com.weldaza.transpiler;

/** Output formatting policy. */
public enum OutputFormat { AUTO, READABLE, COMPACT }
