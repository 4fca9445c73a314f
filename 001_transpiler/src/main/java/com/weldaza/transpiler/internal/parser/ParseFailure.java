/*
 * Unchecked exception carrying a Diagnostic without capturing a stack trace; limit marks failures
 * that arrowAhead passes on rather than treating as a mismatch.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.Diagnostic;

final class ParseFailure extends RuntimeException {
    final Diagnostic diagnostic;
    final boolean limit;

    ParseFailure(Diagnostic diagnostic) {
        this(diagnostic, false);
    }

    ParseFailure(Diagnostic diagnostic, boolean limit) {
        super(null, null, false, false);
        this.diagnostic = diagnostic;
        this.limit = limit;
    }
}
