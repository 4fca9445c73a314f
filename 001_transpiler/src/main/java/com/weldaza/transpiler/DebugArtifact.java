package com.weldaza.transpiler;

import java.util.Objects;

/**
 * An intermediate diagnostic artifact.  Its text denotes {@link #stage()}
 * and not necessarily the eventual transpiler output.
 */
public final class DebugArtifact {
    private final String text;
    private final String stage;
    private final MediaType mediaType;
    /**
     * Every argument is required, so a null fails here rather than when the artifact is read
     * later.
     */
    public DebugArtifact(String text, String stage, MediaType mediaType) {
        this.text = Objects.requireNonNull(text);
        this.stage = Objects.requireNonNull(stage);
        this.mediaType = Objects.requireNonNull(mediaType);
    }
    public String text() { return text; }
    public String stage() { return stage; }
    public MediaType mediaType() { return mediaType; }
}
