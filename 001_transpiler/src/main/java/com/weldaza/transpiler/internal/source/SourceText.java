/*
 * Precomputes where each line starts, so an offset becomes a one-based line and a code-point
 * column, and a range can be sliced with a bounds check. Breaks are LF, CR, CR LF counted once, LS
 * and PS. lineStarts[0] is 0, and each later entry is the offset just after a break.
 */
package com.weldaza.transpiler.internal.source;

import com.weldaza.transpiler.syntax.SourceRange;

import java.util.Arrays;

/**
 * Source with a line-start table, so the lexer can ask for the location of every token.
 */
public final class SourceText {
    public record Location(int line, int column) {
    }

    private final String text;
    private final int[] lineStarts;

    public SourceText(String text) {
        this.text = text;
        // The array doubles as it fills and is trimmed once at the end.
        int[] starts = new int[16];
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // CR LF counts once, as in SourceLexer and CompilationArtifact.offset.
            if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
            else if (c != '\r' && c != '\n' && c != '\u2028' && c != '\u2029') continue;
            if (count == starts.length) starts = Arrays.copyOf(starts, count * 2);
            // For CR LF, i already points at the LF, so the next line starts after both
            // characters: in "a", CR LF, "b" the starts are 0 and 3.
            starts[count++] = i + 1;
        }
        lineStarts = Arrays.copyOf(starts, count);
    }

    public String text() { return text; }

    public int length() { return text.length(); }

    public void checkRange(SourceRange range) {
        // Only the end is checked here; substring itself throws on a bad start.
        if (range.end() > text.length()) throw new IllegalArgumentException("Range " + range.start() + ".." + range.end() + " past the end of the source (" + text.length() + ")");
    }

    public String slice(SourceRange range) {
        checkRange(range);
        return text.substring(range.start(), range.end());
    }

    public Location location(int offset) {
        // An offset equal to the length is allowed, being the position just past the last
        // character.
        if (offset < 0 || offset > text.length()) throw new IllegalArgumentException("Offset out of range: " + offset);
        int line = lineIndex(offset);
        return new Location(line + 1, text.codePointCount(lineStarts[line], offset) + 1);
    }

    /**
     * The offset at which the line holding the given offset begins.
     */
    public int lineStart(int offset) { return lineStarts[lineIndex(offset)]; }

    private int lineIndex(int offset) {
        int index = Arrays.binarySearch(lineStarts, offset);
        return index >= 0 ? index : -index - 2;
    }
}
