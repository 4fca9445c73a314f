/*
 * Parsing contract: parse turns named source text in a given language into a Result, which copies
 * its diagnostics and counts as successful only with a program and no diagnostics.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.Diagnostic;
import com.weldaza.transpiler.syntax.Program;

import java.util.List;

public interface SourceParser {

    enum Language { TYPESCRIPT, JAVASCRIPT, TSX, JSX, TS }

    Result parse(String sourceName, String source, Language language);

    record Result(Program program, List<Diagnostic> diagnostics) {
        public Result { diagnostics = List.copyOf(diagnostics); }
        public boolean successful() { return program != null && diagnostics.isEmpty(); }
    }
}
