/*
 * Parses a source first as a script, and parses it again as module code when the script parse
 * succeeded but the session found module syntax. The result of the last parse is returned, with
 * the same diagnostic budget used for both passes.
 */
package com.weldaza.transpiler.internal.parser;

public final class RecursiveDescentParser implements SourceParser {
    @Override
    public Result parse(String name, String source, Language language) {
        // Uses a budget of one diagnostic.
        return parse(name, source, language, 1);
    }

    public Result parse(String name, String source, Language language, int maxDiagnostics) {
        // The budget must lie between 1 and 1,000 inclusive, so zero or negative values are
        // rejected before any parsing starts.
        if (maxDiagnostics < 1 || maxDiagnostics > 1_000) {
            throw new IllegalArgumentException("Invalid diagnostic budget");
        }
        RecursiveDescentSession scriptSession = new RecursiveDescentSession(name, source, language, false);
        scriptSession.maxDiagnostics = maxDiagnostics;
        Result result = scriptSession.parse();
        // Source that parsed cleanly as a script but turned out to be a module is parsed again as module code.
        if (result.successful() && scriptSession.module()) {
            RecursiveDescentSession moduleSession = new RecursiveDescentSession(name, source, language, true);
            moduleSession.maxDiagnostics = maxDiagnostics;
            result = moduleSession.parse();
        }
        return result;
    }
}
