/*
 * The two shorter constructors delegate to the full one, passing null for whatever they lack, so
 * context is the only state added to RuntimeException.
 */
package com.weldaza.tsmodify.typescript;

/**
 * Unchecked failure of a TypeScript transpile, module resolution or module run. The context is
 * set only when TypeScriptErrorReporter built the exception; otherwise it is null.
 */
public class TypeScriptTranspileException extends RuntimeException {
    private final TypeScriptErrorContext context;

    public TypeScriptTranspileException(String message) {
        this(message, null, null);
    }

    public TypeScriptTranspileException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public TypeScriptTranspileException(String message, Throwable cause, TypeScriptErrorContext context) {
        super(message, cause);
        this.context = context;
    }

    /**
     * This may be null, so read its parts only after a null check.
     */
    public TypeScriptErrorContext context() {
        return context;
    }
}
