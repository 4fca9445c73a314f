package com.weldaza.transpiler;

/** Output compatibility presets. */
public enum OutputPreset { KUBEJS_RHINO_2001_2_3_BUILD_6 }
