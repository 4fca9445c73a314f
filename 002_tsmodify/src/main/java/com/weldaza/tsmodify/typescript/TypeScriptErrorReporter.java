/*
 * Builds TypeScriptTranspileException instances for the stages of script handling: transpile,
 * script preload, module execution, module resolution, project file processing and event
 * callbacks. Every public factory ends in failureAt, which pairs a line and column with a short
 * source excerpt and stores them in a TypeScriptErrorContext. It also renders a one-line summary
 * plus the excerpt as the exception message. Except in eventFailure, the position is dug out of
 * the cause chain by findPosition, and -1 marks an unknown line or column throughout.
 */
package com.weldaza.tsmodify.typescript;

import com.weldaza.transpiler.Diagnostic;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TypeScriptErrorReporter {
    /**
     * Matches a bare line:column pair of up to six digits each that is not part of a longer
     * number, e.g. the 12:34 in main.ts:12:34.
     */
    private static final Pattern LINE_COLUMN_PATTERN = Pattern.compile("(?<!\\d)(\\d{1,6}):(\\d{1,6})(?!\\d)");
    private static final Pattern LINE_COLUMN_WORDS_PATTERN = Pattern.compile("(?i)\\bline\\s*[=:]?\\s*(\\d+)(?:\\s*[,;:]\\s*|\\s+)(?:column|col)\\s*[=:]?\\s*(\\d+)");
    /**
     * Number of lines shown on each side of the failing line in the excerpt.
     */
    private static final int CONTEXT_RADIUS = 1;
    /**
     * Longer source lines are cut to this many characters plus an ellipsis.
     */
    private static final int MAX_SOURCE_LINE_LENGTH = 180;

    private TypeScriptErrorReporter() {}

    public static TypeScriptTranspileException transpileFailure(
            String sourceName, String source, String phase, Throwable cause) {
        return failure(phase, sourceName, "", "", source, List.of(), cause);
    }

    public static TypeScriptTranspileException scriptPreloadFailure(
            String sourceName,
            String scriptType,
            List<String> sourceLines,
            Throwable cause) {
        // A non-blank script type T yields the phase "script preload (T)".
        String resolvedPhase = "script preload";
        if (scriptType != null && !scriptType.isBlank()) {
            resolvedPhase = resolvedPhase + " (" + scriptType + ")";
        }
        // The lines are rejoined with \n so the excerpt can index them; a null list gives no
        // excerpt.
        String source = sourceLines == null ? "" : String.join("\n", sourceLines);
        return failure(resolvedPhase, sourceName, "", "", source, List.of(), cause);
    }

    public static TypeScriptTranspileException moduleExecutionFailure(
            String moduleId,
            String sourceName,
            String source,
            List<String> moduleChain,
            Throwable cause) {
        return failure("module execution", sourceName, moduleId, "", source, moduleChain, cause);
    }

    public static TypeScriptTranspileException moduleResolutionFailure(
            String domain,
            String requesterId,
            String specifier,
            Throwable cause) {
        // Null or blank ids become placeholders. The requester fills the source name, the
        // requester and a single-entry module chain, and the specifier is reported as the module;
        // with empty source the message carries no excerpt.
        String safeRequester = requesterId == null || requesterId.isBlank() ? "<unknown>" : requesterId;
        String safeSpecifier = specifier == null || specifier.isBlank() ? "<missing>" : specifier;
        String resolvedPhase = "module resolution";
        if (domain != null && !domain.isBlank()) { resolvedPhase = resolvedPhase + " (" + domain + ")"; }
        return failure(resolvedPhase, safeRequester, safeSpecifier, safeRequester, "",
            List.of(safeRequester), cause);
    }

    public static TypeScriptTranspileException projectFileFailure(Path sourcePath, Throwable cause) {
        String sourceName = sourcePath == null ? "" : sourcePath.toString();
        return failure("project file processing", sourceName, "", "", "", List.of(), cause);
    }

    /**
     * The caller supplies the line and the column stays unknown; because the source is empty, no
     * excerpt is printed.
     */
    public static TypeScriptTranspileException eventFailure(String sourceName, int line, Throwable cause) {
        return failureAt(
            "KubeJS event callback",
            sourceName,
            "",
            "",
            "",
            List.of(),
            new Position(line, -1),
            cause);
    }

    private static TypeScriptTranspileException failure(
            String phase,
            String sourceName,
            String moduleId,
            String requesterId,
            String source,
            List<String> moduleChain,
            Throwable cause) {
        Position position = findPosition(cause, sourceName);
        return failureAt(phase, sourceName, moduleId, requesterId, source, moduleChain, position, cause);
    }

    private static TypeScriptTranspileException failureAt(
            String phase,
            String sourceName,
            String moduleId,
            String requesterId,
            String source,
            List<String> moduleChain,
            Position position,
            Throwable cause) {
        String excerpt = sourceExcerpt(source, position.line(), position.column());
        TypeScriptErrorContext context = new TypeScriptErrorContext(phase, sourceName, moduleId,
            requesterId, position.line(), position.column(), excerpt, moduleChain);
        return new TypeScriptTranspileException(format(context, cause), cause, context);
    }

    private static String format(TypeScriptErrorContext context, Throwable cause) {
        StringBuilder message = new StringBuilder("TS Modify error during ")
            .append(context.phase().isBlank() ? "unknown phase" : context.phase());
        if (!context.sourceName().isBlank()) {
            message.append(" [source=").append(context.sourceName()).append(']');
        }
        if (!context.moduleId().isBlank()) {
            message.append(" [module=").append(context.moduleId()).append(']');
        }
        if (!context.requesterId().isBlank()) {
            message.append(" [requester=").append(context.requesterId()).append(']');
        }
        if (context.hasLocation()) {
            message.append(" at line ").append(context.line());
            if (context.column() != -1) { message.append(", column ").append(context.column()); }
        }
        if (!context.moduleChain().isEmpty()) {
            message.append(" [module-chain=").append(String.join(" -> ", context.moduleChain())).append(']');
        }
        // A null cause gives "unknown failure"; a cause with a null or blank message falls back to
        // its simple class name, e.g. NullPointerException.
        String detail = cause == null ? "unknown failure" : cause.getMessage();
        if (detail == null || detail.isBlank()) {
            detail = cause == null ? "unknown failure" : cause.getClass().getSimpleName();
        }
        message.append(": ").append(detail);
        if (!context.sourceExcerpt().isBlank()) {
            message.append(System.lineSeparator()).append(context.sourceExcerpt());
        }
        return message.toString();
    }

    /**
     * Walks the cause chain from the outermost throwable inward and stops at the first one that
     * yields a position. For each throwable it tries the first diagnostic of a non-empty
     * CompilationFailure, then a worded line and column in the message, then a bare pair, then a
     * stack frame whose file name equals sourceName (line only). An outer message holding any n:n
     * pair therefore wins over a deeper CompilationFailure.
     */
    private static Position findPosition(Throwable cause, String sourceName) {
        for (Throwable current = cause; current != null; current = current.getCause()) {
            if (current instanceof TranslanguageCompiler.CompilationFailure failure
                && !failure.diagnostics().isEmpty()) {
                Diagnostic diagnostic = failure.diagnostics().get(0);
                return new Position(diagnostic.line(), diagnostic.column());
            }
            String message = current.getMessage();
            if (message != null) {
                Matcher words = LINE_COLUMN_WORDS_PATTERN.matcher(message);
                if (words.find()) {
                    return new Position(parseInt(words.group(1)), parseInt(words.group(2)));
                }
                Matcher pair = LINE_COLUMN_PATTERN.matcher(message);
                if (pair.find()) {
                    return new Position(parseInt(pair.group(1)), parseInt(pair.group(2)));
                }
            }
            if (sourceName != null && !sourceName.isBlank()) {
                for (StackTraceElement element : current.getStackTrace()) {
                    if (sourceName.equals(element.getFileName()) && element.getLineNumber() > 0) {
                        return new Position(element.getLineNumber(), -1);
                    }
                }
            }
        }
        return new Position(-1, -1);
    }

    private static String sourceExcerpt(String source, int line, int column) {
        if (source == null || source.isEmpty() || line == -1) { return ""; }
        // CRLF and lone CR become LF so line numbers come out the same for either line ending; the
        // -1 limit keeps trailing empty lines.
        String normalized = source.replace("\r\n", "\n").replace('\r', '\n');
        String[] lines = normalized.split("\n", -1);
        if (line > lines.length) { return ""; }
        StringBuilder excerpt = new StringBuilder();
        int first = Math.max(1, line - CONTEXT_RADIUS);
        int last = Math.min(lines.length, line + CONTEXT_RADIUS);
        for (int current = first; current <= last; current++) {
            String text = lines[current - 1];
            if (text.length() > MAX_SOURCE_LINE_LENGTH) {
                text = text.substring(0, MAX_SOURCE_LINE_LENGTH) + "...";
            }
            // "  %4d | " is nine characters wide, matching the "       | " prefix of the marker
            // row so the caret lines up.
            excerpt.append(String.format("  %4d | %s", current, text));
            if (current == line && column != -1) {
                // The caret column is clamped to the range from 1 to one past the shown text, e.g.
                // column 50 on a five-character line lands at 6.
                int markerColumn = Math.max(1, Math.min(column, text.length() + 1));
                excerpt.append(System.lineSeparator()).append("       | ")
                    .append(" ".repeat(markerColumn - 1)).append('^');
            }
            if (current < last) { excerpt.append(System.lineSeparator()); }
        }
        return excerpt.toString();
    }

    /**
     * An overflowing digit run, such as an eleven-digit line from the worded pattern, becomes -1
     * instead of throwing.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private record Position(int line, int column) {}
}
