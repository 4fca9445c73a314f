/*
 * Holds generated text together with, for each character, the offset in the original source it
 * came from, where -1 marks generated text, plus one extra origin for the position just past the
 * end. Artifacts come from original(), unmapped() or a Builder that joins slices of other
 * artifacts with replacement text. diagnostic() then uses this map to turn a line and column in
 * generated text back into a location in the original source. The complete flag turns false once
 * an unmapped or incomplete artifact has fed into the result.
 */
package com.weldaza.transpiler.internal.source;

public final class CompilationArtifact {
    private final String text;
    private final int[] origins;
    private final boolean complete;
    private final int endOrigin;

    public CompilationArtifact(String text, int[] origins, boolean complete) {
        this(text, origins, complete, -1);
    }

    private CompilationArtifact(String text, int[] origins, boolean complete, int endOrigin) {
        // Every character needs exactly one origin; a mismatch throws here rather than giving
        // wrong locations later.
        if (text.length() != origins.length) throw new IllegalArgumentException("Origin count differs from text length");
        this.text = text;
        // The array is cloned so that later writes by the caller cannot shift this artifact's
        // mapping.
        this.origins = origins.clone();
        this.complete = complete;
        this.endOrigin = endOrigin;
    }

    /**
     * For original("ab", 10) the origins are 10 and 11, and endOrigin is 12.
     */
    public static CompilationArtifact original(String text, int offset) {
        int[] origins = new int[text.length()];
        for (int i = 0; i < origins.length; i++) origins[i] = offset + i;
        return new CompilationArtifact(text, origins, true, offset + text.length());
    }

    public static CompilationArtifact unmapped(String text) {
        int[] origins = new int[text.length()];
        java.util.Arrays.fill(origins, -1);
        return new CompilationArtifact(text, origins, false);
    }

    public String text() { return text; }

    public int origin(int offset) {
        // Offset equal to the length gives endOrigin, so a diagnostic just past the last character
        // still maps; any other out-of-range offset gives -1.
        return offset == origins.length ? endOrigin : offset >= 0 && offset < origins.length ? origins[offset] : -1;
    }

    public boolean complete() { return complete; }

    public CompilationArtifact incomplete() { return new CompilationArtifact(text, origins, false, endOrigin); }

    public com.weldaza.transpiler.Diagnostic diagnostic(com.weldaza.transpiler.Diagnostic diagnostic, String original) {
        int offset = offset(text, diagnostic.line(), diagnostic.column());
        int origin = origin(offset);
        // With no mapped origin the diagnostic is placed at 1:1, and its generated-stage line and
        // column go into the message.
        if (origin < 0) return new com.weldaza.transpiler.Diagnostic(diagnostic.sourceName(), 1, 1, diagnostic.code(), "[generated stage " + diagnostic.line() + ":" + diagnostic.column() + "; original location unavailable] " + diagnostic.message());
        if (original.startsWith("\uFEFF")) {
            original = original.substring(1);
            // Removing a leading byte-order mark moves every origin back one, clamped at 0, so the
            // location is counted in text without the mark.
            origin = Math.max(0, origin - 1);
        }
        var location = new SourceText(original).location(origin);
        return new com.weldaza.transpiler.Diagnostic(diagnostic.sourceName(), location.line(), location.column(), diagnostic.code(), diagnostic.message());
    }

    /**
     * Line and column are 1-based; "\r\n" counts as one break, as do lone '\r', '\n', U+2028 and
     * U+2029. Columns count code points, so a surrogate pair moves two chars.
     */
    public static int offset(String source, int line, int column) {
        int at = 0;
        for (int current = 1; at < source.length() && current < line;) {
            char c = source.charAt(at++);
            if (c == '\r') {
                if (at < source.length() && source.charAt(at) == '\n') at++;
                current++;
            } else if (c == '\n' || c == '\u2028' || c == '\u2029') current++;
        }
        for (int i = 1; i < column && at < source.length(); i++) at += Character.charCount(source.codePointAt(at));
        return at;
    }

    public static final class Builder {
        private final StringBuilder text = new StringBuilder();
        private int[] origins = new int[256];
        private int size;
        private int endOrigin = -1;
        private boolean complete = true;

        private void capacity(int n) {
            // Grows to at least what is needed, or doubles if that is larger.
            if (size + n > origins.length) origins = java.util.Arrays.copyOf(origins, Math.max(size + n, origins.length * 2));
        }

        public Builder slice(CompilationArtifact source, int start, int end) {
            capacity(end - start);
            text.append(source.text, start, end);
            System.arraycopy(source.origins, start, origins, size, end - start);
            size += end - start;
            // The origin at end (source's endOrigin when end is its length) becomes this builder's
            // end position.
            endOrigin = source.origin(end);
            complete &= source.complete;
            return this;
        }

        public Builder generated(String value) { return replacement(value, -1); }

        public Builder replacement(String value, int origin) {
            capacity(value.length());
            text.append(value);
            java.util.Arrays.fill(origins, size, size + value.length(), origin);
            size += value.length();
            // A replacement's end maps to the same origin as its characters; generated text passes
            // -1.
            endOrigin = origin;
            return this;
        }

        public CompilationArtifact build() {
            return new CompilationArtifact(text.toString(), java.util.Arrays.copyOf(origins, size), complete, endOrigin);
        }
    }
}
