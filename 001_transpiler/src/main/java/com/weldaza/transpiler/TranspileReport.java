/*
 * Bundles the outcome of one option-aware transpilation: the JavaScript result, its output kind,
 * the options actually applied, runtime requirements and notices, and an optional debug artifact
 * and source map.
 */
package com.weldaza.transpiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Complete report for an explicit option-aware transpilation. */
public final class TranspileReport {
  private final TranspileResult result;
  private final OutputKind outputKind;
  private final TranspileOptions effectiveOptions;
  private final List<RuntimeRequirement> runtimeRequirements;
  private final List<String> notices;
  private final DebugArtifact debugArtifact;
  private final String sourceMap;
  /**
   * Passed in independently of sourceMap, so it carries whatever the caller supplied even when no
   * map is present.
   */
  private final boolean sourceMapComplete;

  public TranspileReport(
      TranspileResult result,
      OutputKind outputKind,
      TranspileOptions options,
      List<RuntimeRequirement> runtimeRequirements,
      List<String> notices,
      DebugArtifact debugArtifact,
      String sourceMap,
      boolean sourceMapComplete) {
    this.sourceMap = sourceMap;
    this.sourceMapComplete = sourceMapComplete;
    this.result = Objects.requireNonNull(result);
    this.outputKind = Objects.requireNonNull(outputKind);
    this.effectiveOptions = Objects.requireNonNull(options);
    // Both lists are copied into unmodifiable ArrayLists, so later changes to the caller's lists
    // do not show through; a null list throws NullPointerException here.
    this.runtimeRequirements =
        Collections.unmodifiableList(new ArrayList<>(runtimeRequirements));
    this.notices = Collections.unmodifiableList(new ArrayList<>(notices));
    this.debugArtifact = debugArtifact;
  }

  /**
   * A null source map or debug artifact is allowed and surfaces as an empty Optional.
   */
  public Optional<String> sourceMap() {
    return Optional.ofNullable(sourceMap);
  }

  public boolean sourceMapComplete() {
    return sourceMapComplete;
  }

  public TranspileResult result() {
    return result;
  }

  public OutputKind outputKind() {
    return outputKind;
  }

  public TranspileOptions effectiveOptions() {
    return effectiveOptions;
  }

  public List<RuntimeRequirement> runtimeRequirements() {
    return runtimeRequirements;
  }

  public List<String> notices() {
    return notices;
  }

  public Optional<DebugArtifact> debugArtifact() {
    return Optional.ofNullable(debugArtifact);
  }
}
