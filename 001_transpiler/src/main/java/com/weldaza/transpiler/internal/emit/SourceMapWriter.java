package com.weldaza.transpiler.internal.emit;

import com.weldaza.transpiler.internal.source.CompilationArtifact;

import java.util.Arrays;

/**
 * Writes a Source Map v3 from the origin runs of an artifact: a segment starts wherever the
 * origins stop following one another, and generated text with no origin ends the segment before it.
 * Columns count UTF-16 units, lines break as in SourceText.
 */
public final class SourceMapWriter {
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private SourceMapWriter() {
    }

    public static String write(String sourceName, String original, String file, CompilationArtifact artifact) {
        // Origins count a leading BOM, which the positions in the map leave out, as
        // CompilationArtifact.diagnostic does.
        boolean bom = original.startsWith("\uFEFF");
        if (bom) original = original.substring(1);
        int[] originalLines = lineStarts(original);
        String text = artifact.text();
        StringBuilder mappings = new StringBuilder();
        int previousColumn = 0, previousLine = 0, previousOriginalColumn = 0;
        int column = 0, lastOrigin = -1, lastLine = -1;
        boolean firstInLine = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int origin = artifact.origin(i);
            if (origin >= 0 && bom) origin = Math.max(0, origin - 1);
            origin = Math.min(origin, original.length());
            int line = origin < 0 ? -1 : line(originalLines, origin);
            boolean start = origin >= 0 && (origin != lastOrigin + 1 || lastOrigin < 0 || line != lastLine);
            if (start || origin < 0 && lastOrigin >= 0) {
                if (!firstInLine) mappings.append(',');
                vlq(mappings, column - previousColumn);
                previousColumn = column;
                if (start) {
                    // The only source is index 0, so its delta is always 0.
                    vlq(mappings, 0);
                    vlq(mappings, line - previousLine);
                    int originalColumn = origin - originalLines[line];
                    vlq(mappings, originalColumn - previousOriginalColumn);
                    previousLine = line;
                    previousOriginalColumn = originalColumn;
                }
                firstInLine = false;
            }
            lastOrigin = origin;
            lastLine = line;
            column++;
            if (c == '\n' || c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n') || c == '\u2028' || c == '\u2029') {
                mappings.append(';');
                column = 0;
                previousColumn = 0;
                firstInLine = true;
                // A run that goes on past a line break starts a new segment on the next line.
                lastOrigin = -1;
            }
        }
        StringBuilder json = new StringBuilder("{\"version\":3,");
        if (file != null) json.append("\"file\":").append(string(file)).append(',');
        return json.append("\"sources\":[").append(string(sourceName)).append("],\"names\":[],\"mappings\":")
                .append(string(mappings.toString())).append('}').toString();
    }

    private static int[] lineStarts(String text) {
        int[] starts = new int[16];
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
            else if (c != '\r' && c != '\n' && c != '\u2028' && c != '\u2029') continue;
            if (count == starts.length) starts = Arrays.copyOf(starts, count * 2);
            starts[count++] = i + 1;
        }
        return Arrays.copyOf(starts, count);
    }

    private static int line(int[] starts, int offset) {
        int index = Arrays.binarySearch(starts, offset);
        return index >= 0 ? index : -index - 2;
    }

    /**
     * Base64 VLQ: the sign goes to the lowest bit, then five bits a digit, low digits first, with
     * 32 marking that more follow.
     */
    static void vlq(StringBuilder out, int value) {
        int rest = value < 0 ? (-value << 1) | 1 : value << 1;
        do {
            int digit = rest & 31;
            rest >>>= 5;
            out.append(BASE64.charAt(rest > 0 ? digit | 32 : digit));
        } while (rest > 0);
    }

    private static String string(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
