package com.weldaza.transpiler;

/** Which comments survive output normalization. */
public enum CommentMode {
    /** Preserve every comment. */
    ALL,
    /** Preserve only legal comments. */
    LEGAL,
    /** Remove all comments. */
    NONE
}
