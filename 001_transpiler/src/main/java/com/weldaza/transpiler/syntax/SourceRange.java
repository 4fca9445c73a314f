/*
 * Span of offsets where start is at least zero and end is at least start.
 */
package com.weldaza.transpiler.syntax;

public record SourceRange(int start, int end) {
    public SourceRange {
        if (start < 0 || end < start) throw new IllegalArgumentException("Invalid source range: " + start + ".." + end);
    }
    public int length() { return end - start; }
    public boolean contains(SourceRange other) { return start <= other.start && end >= other.end; }
    /**
     * Empty ranges never overlap anything, and 2..5 and 5..7 do not overlap because touching ends
     * are excluded.
     */
    public boolean overlaps(SourceRange other) { return length() > 0 && other.length() > 0 && start < other.end && other.start < end; }
    public static SourceRange at(int offset) { return new SourceRange(offset, offset); }
}
