/*
 * Carries the inputs of one emission step: the source name, the original text, the compilation
 * artifact and the transpile options. The constructor rejects a null for any of them by letting
 * Objects.requireNonNull throw a NullPointerException.
 */
package com.weldaza.transpiler.internal.emit;

import com.weldaza.transpiler.TranspileOptions;
import com.weldaza.transpiler.internal.source.CompilationArtifact;

import java.util.Objects;

public final class EmitRequest {
  public final String sourceName;
  public final String original;
  public final CompilationArtifact artifact;
  public final TranspileOptions options;

  public EmitRequest(
      String sourceName, String original, CompilationArtifact artifact, TranspileOptions options) {
    this.sourceName = Objects.requireNonNull(sourceName);
    this.original = Objects.requireNonNull(original);
    this.artifact = Objects.requireNonNull(artifact);
    this.options = Objects.requireNonNull(options);
  }
}
