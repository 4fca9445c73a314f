/*
 * Wraps the Translanguage transpiler and parser so callers get either a successful TypeScript
 * transpile report or a parsed JavaScript program, or else a CompilationFailure carrying the
 * diagnostics. Both entry points turn backslashes in file names into forward slashes before
 * passing them on. A bundled properties resource supplies the version and sha256 identity, read
 * once when the class initializes. An atomic counter records how many compiles were attempted.
 */
package com.weldaza.tsmodify.typescript;

import com.weldaza.transpiler.Diagnostic;
import com.weldaza.transpiler.TranspileOptions;
import com.weldaza.transpiler.TranspileReport;
import com.weldaza.transpiler.internal.parser.RecursiveDescentParser;
import com.weldaza.transpiler.internal.parser.SourceParser;
import com.weldaza.transpiler.syntax.Program;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public final class TranslanguageCompiler {
    /**
     * Loaded during class initialization; a missing or incomplete resource throws there, so the
     * first use of the class fails instead of returning null identity values.
     */
    private static final Properties IDENTITY = loadIdentity();
    private static final AtomicLong INVOCATIONS = new AtomicLong();

    private TranslanguageCompiler() {}

    public static String version() { return IDENTITY.getProperty("version"); }
    public static String sha256() { return IDENTITY.getProperty("sha256"); }
    public static long invocationCount() { return INVOCATIONS.get(); }

    static TranspileReport compile(String fileName, String source, TranspileOptions options) {
        com.weldaza.transpiler.TypeScriptTranspiler compiler = new com.weldaza.transpiler.TypeScriptTranspiler(options);
        // Counted before transpiling, so failed compiles are included in invocationCount.
        INVOCATIONS.incrementAndGet();
        // Backslashes become forward slashes, e.g. scripts\a.ts turns into scripts/a.ts, so
        // Windows-style paths reach the transpiler in slash form.
        TranspileReport report = compiler.transpileDetailed(fileName.replace('\\', '/'), source);
        if (!report.result().successful()) { throw new CompilationFailure(report.result().diagnostics()); }
        return report;
    }

    public static Program parseJavaScript(String fileName, String source) {
        SourceParser.Result parsed = new RecursiveDescentParser().parse(
            fileName.replace('\\', '/'),
            source,
            SourceParser.Language.JAVASCRIPT);
        if (!parsed.successful()) { throw new CompilationFailure(parsed.diagnostics()); }
        return parsed.program();
    }

    private static Properties loadIdentity() {
        Properties properties = new Properties();
        try (InputStream input = TranslanguageCompiler.class.getResourceAsStream("/tsmodify/translanguage.properties")) {
            if (input == null) { throw new IllegalStateException("Missing Translanguage build identity"); }
            properties.load(input);
            if (properties.getProperty("version") == null || properties.getProperty("sha256") == null) {
                throw new IllegalStateException("Incomplete Translanguage build identity");
            }
            return properties;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read Translanguage build identity", failure);
        }
    }

    public static final class CompilationFailure extends RuntimeException {
        private final List<Diagnostic> diagnostics;

        private CompilationFailure(List<Diagnostic> diagnostics) {
            // The message lists one formatted diagnostic per line, and List.copyOf keeps an
            // unmodifiable copy, so later changes to the caller's list do not show through.
            super(diagnostics.stream().map(TranslanguageCompiler::formatDiagnosticLine)
                .collect(Collectors.joining(System.lineSeparator())));
            this.diagnostics = List.copyOf(diagnostics);
        }

        public List<Diagnostic> diagnostics() { return diagnostics; }
    }

    /**
     * Renders name:line:column [code] message, e.g. a.ts:3:7 [X1] unexpected token.
     */
    private static String formatDiagnosticLine(Diagnostic diagnostic) {
        return diagnostic.sourceName() + ":" + diagnostic.line() + ":" + diagnostic.column()
            + " [" + diagnostic.code() + "] " + diagnostic.message();
    }
}
