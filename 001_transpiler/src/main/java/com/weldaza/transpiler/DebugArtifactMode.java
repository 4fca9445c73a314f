package com.weldaza.transpiler;

/** Intermediate-artifact capture policy. */
public enum DebugArtifactMode { NONE, LAST_VALID_STAGE }
