/*
 * Two record shapes locate the instruction. Invoke matches by call owner, name, descriptor and
 * ordinal among matching calls. Variable matches by local slot, type descriptor, access and
 * ordinal. The injector casts to the shape its hook needs.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import java.util.Locale;

/** The instruction inside the target method that a redirect, modifyArg or modifyVariable rule acts on. */
public sealed interface KubeJsMixinInstructionTarget {
    /**
     * The ordinal-th call (counted from 0) to owner#name descriptor, owner as a dotted binary name.
     * argumentIndex is -1 for a redirect.
     */
    record Invoke(String owner, String name, String descriptor, int ordinal, int argumentIndex)
            implements KubeJsMixinInstructionTarget {
    }

    /** The ordinal-th load or store (counted from 0) of the local variable slot localIndex. */
    record Variable(int localIndex, String descriptor, VariableAccess access, int ordinal)
            implements KubeJsMixinInstructionTarget {
    }

    enum VariableAccess {
        /** The value read from the local is passed to the callback before the method uses it. */
        LOAD,
        /** The value about to be written to the local is passed to the callback before the store. */
        STORE;

        public static VariableAccess fromScriptValue(String value) {
            if (value != null) {
                for (VariableAccess access : values()) {
                    // Trimming and upper-casing with Locale.ROOT makes "load", " Load " and
                    // "STORE" match whatever the default locale is; null or any other text falls
                    // through to the exception.
                    if (access.name().equals(value.trim().toUpperCase(Locale.ROOT))) {
                        return access;
                    }
                }
            }
            throw new IllegalArgumentException(
                    "KubeJS mixin variable access must be \"load\" or \"store\", got: " + value);
        }
    }
}
