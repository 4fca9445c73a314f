/*
 * Holds the validated, immutable settings for one transpilation, created only through the nested
 * Builder. The builder records explicit choices and leaves unset fields null. The private
 * constructor fills each null from a fixed default or, for target, loop initializers, function
 * names and BigInt handling, from a preset-dependent default. It then rejects contradictory JSX,
 * module and target combinations and out-of-range limits. toBuilder copies the resolved values
 * back, so a caller can adjust a finished object and build again.
 */
package com.weldaza.transpiler;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Immutable options for one TypeScript-to-JavaScript transpilation. */
public final class TranspileOptions {
  private final JavaScriptTarget target;
  private final DecoratorMode decorators;
  private final MediaType mediaType;
  private final ModuleKind module;
  private final LoopInitializerMode loopInitializer;
  private final FunctionNameMode functionNames;
  private final BigIntMode bigInt;
  private final LexicalMode lexicalMode;
  private final CommentMode comments;
  private final OutputFormat format;
  private final DebugArtifactMode debugArtifact;
  private final DiagnosticMode diagnostics;
  private final SourceMapMode sourceMap;
  private final String sourceMapFile;
  private final String sourceMappingUrl;
  /**
   * Null when the caller never set capabilities, which the accessor reports as an empty Optional,
   * as distinct from an explicitly empty set.
   */
  private final Set<String> runtimeCapabilities;
  private final JsxOptions jsx;
  /**
   * Always within 1..1000 once constructed; the builder starts at 20.
   */
  private final int maxDiagnostics;
  private final OutputPreset preset;

  private TranspileOptions(Builder b) {
    preset = b.preset;
    sourceMap = b.sourceMap;
    sourceMapFile = b.sourceMapFile;
    sourceMappingUrl = b.sourceMappingUrl;
    // Copied again into an unmodifiable LinkedHashSet, so the caller's iteration order is kept and
    // later changes to the builder's set cannot reach this object.
    runtimeCapabilities =
        b.runtimeCapabilities == null
            ? null
            : Collections.unmodifiableSet(new LinkedHashSet<>(b.runtimeCapabilities));
    // Rejects each of the four JavaScript line terminators (LF, CR, U+2028, U+2029); the check
    // runs before any default is applied, so a multi-line URL fails build() regardless of the
    // other settings.
    if (sourceMappingUrl != null
        && (sourceMappingUrl.indexOf('\n') >= 0
            || sourceMappingUrl.indexOf('\r') >= 0
            || sourceMappingUrl.indexOf('\u2028') >= 0
            || sourceMappingUrl.indexOf('\u2029') >= 0)) {
      throw new IllegalArgumentException("sourceMappingUrl must be a single line");
    }
    // Explicit settings always win over preset defaults.
    target =
        b.target != null
            ? b.target
            : (b.preset != null ? JavaScriptTarget.ES5 : JavaScriptTarget.PRESERVE);
    // Unlike target, these fields take the same default with or without a preset.
    decorators = b.decorators != null ? b.decorators : DecoratorMode.STANDARD;
    mediaType = b.mediaType != null ? b.mediaType : MediaType.AUTO;
    module = b.module != null ? b.module : ModuleKind.PRESERVE;
    // Preset-dependent like target: with a preset and no explicit choice this becomes
    // HOIST_DECLARATIONS, otherwise INLINE; functionNames and bigInt follow the same pattern.
    loopInitializer =
        b.loopInitializer != null
            ? b.loopInitializer
            : (b.preset != null ? LoopInitializerMode.HOIST_DECLARATIONS : LoopInitializerMode.INLINE);
    functionNames =
        b.functionNames != null
            ? b.functionNames
            : (b.preset != null ? FunctionNameMode.BEST_EFFORT : FunctionNameMode.STRICT);
    bigInt =
        b.bigInt != null
            ? b.bigInt
            : (b.preset != null ? BigIntMode.REJECT : BigIntMode.ASSUME_NATIVE);
    lexicalMode = b.lexicalMode != null ? b.lexicalMode : LexicalMode.STRICT;
    comments = b.comments != null ? b.comments : CommentMode.ALL;
    format = b.format != null ? b.format : OutputFormat.AUTO;
    debugArtifact = b.debugArtifact != null ? b.debugArtifact : DebugArtifactMode.NONE;
    diagnostics = b.diagnostics != null ? b.diagnostics : DiagnosticMode.FIRST_ERROR;
    // JSX falls back to classic options, so jsx() is never null and the checks below can call
    // mode() directly.
    jsx = b.jsx == null ? JsxOptions.classic() : b.jsx;
    maxDiagnostics = b.maxDiagnostics;
    // Validation runs after defaults are resolved, so it sees the effective values: a preset with
    // JSX PRESERVE and no explicit target resolves target to ES5 and fails the second check, while
    // setting target(PRESERVE) explicitly passes it.
    if (jsx.mode() == JsxMode.PRESERVE && module == ModuleKind.COMMONJS) {
      throw new IllegalArgumentException(
          "COMMONJS with JSX PRESERVE requires a JSX-aware module backend");
    }
    if (jsx.mode() == JsxMode.PRESERVE && target != JavaScriptTarget.PRESERVE) {
      throw new IllegalArgumentException("JSX PRESERVE requires target PRESERVE");
    }
    // maxDiagnostics is not checked by its setter, so an out-of-range value is only reported here,
    // when build() runs.
    if (maxDiagnostics < 1 || maxDiagnostics > 1000) {
      throw new IllegalArgumentException("maxDiagnostics must be 1..1000");
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The new builder receives resolved values, not the original null choices, so changing the
   * preset on it does not re-derive target, loopInitializer, functionNames or bigInt.
   */
  public Builder toBuilder() {
    return new Builder(this);
  }

  public JavaScriptTarget target() {
    return target;
  }

  public DecoratorMode decorators() {
    return decorators;
  }

  public MediaType mediaType() {
    return mediaType;
  }

  public ModuleKind module() {
    return module;
  }

  public LoopInitializerMode loopInitializer() {
    return loopInitializer;
  }

  public FunctionNameMode functionNames() {
    return functionNames;
  }

  public BigIntMode bigInt() {
    return bigInt;
  }

  public LexicalMode lexicalMode() {
    return lexicalMode;
  }

  public CommentMode comments() {
    return comments;
  }

  public OutputFormat format() {
    return format;
  }

  public DebugArtifactMode debugArtifact() {
    return debugArtifact;
  }

  public DiagnosticMode diagnostics() {
    return diagnostics;
  }

  public SourceMapMode sourceMap() {
    return sourceMap;
  }

  public String sourceMapFile() {
    return sourceMapFile;
  }

  public String sourceMappingUrl() {
    return sourceMappingUrl;
  }

  /**
   * Empty when capabilities were never set; otherwise the unmodifiable, insertion-ordered copy.
   */
  public Optional<Set<String>> runtimeCapabilities() {
    return Optional.ofNullable(runtimeCapabilities);
  }

  /** JSX configuration; classic when none was set. */
  public JsxOptions jsx() {
    return jsx;
  }

  public int maxDiagnostics() {
    return maxDiagnostics;
  }

  public OutputPreset preset() {
    return preset;
  }

  /** Mutable builder; build() validates the configuration. */
  public static final class Builder {
    /**
     * Unlike most fields, sourceMap gets its default in the builder, so the constructor copies it
     * without a null check.
     */
    private SourceMapMode sourceMap = SourceMapMode.NONE;
    private String sourceMapFile, sourceMappingUrl;
    private Set<String> runtimeCapabilities;
    private OutputPreset preset;
    private JsxOptions jsx;
    private int maxDiagnostics = 20;
    private JavaScriptTarget target;
    private DecoratorMode decorators;
    private MediaType mediaType;
    private ModuleKind module;
    private LoopInitializerMode loopInitializer;
    private FunctionNameMode functionNames;
    private BigIntMode bigInt;
    private LexicalMode lexicalMode;
    private CommentMode comments;
    private OutputFormat format;
    private DebugArtifactMode debugArtifact;
    private DiagnosticMode diagnostics;

    private Builder() {}

    /**
     * Every field is copied, including preset, so build() on an unchanged copy yields the same
     * settings and reruns the same validation.
     */
    private Builder(TranspileOptions o) {
      this.preset = o.preset;
      this.jsx = o.jsx;
      this.maxDiagnostics = o.maxDiagnostics;
      this.sourceMap = o.sourceMap;
      this.sourceMapFile = o.sourceMapFile;
      this.sourceMappingUrl = o.sourceMappingUrl;
      this.runtimeCapabilities = o.runtimeCapabilities;
      this.target = o.target;
      this.decorators = o.decorators;
      this.mediaType = o.mediaType;
      this.module = o.module;
      this.loopInitializer = o.loopInitializer;
      this.functionNames = o.functionNames;
      this.bigInt = o.bigInt;
      this.lexicalMode = o.lexicalMode;
      this.comments = o.comments;
      this.format = o.format;
      this.debugArtifact = o.debugArtifact;
      this.diagnostics = o.diagnostics;
    }

    /**
     * Each object setter rejects null, so once a field is set it cannot be returned to the unset
     * state that selects a default.
     */
    public Builder target(JavaScriptTarget v) {
      this.target = Objects.requireNonNull(v);
      return this;
    }

    public Builder decorators(DecoratorMode v) {
      this.decorators = Objects.requireNonNull(v);
      return this;
    }

    public Builder mediaType(MediaType v) {
      this.mediaType = Objects.requireNonNull(v);
      return this;
    }

    public Builder module(ModuleKind v) {
      this.module = Objects.requireNonNull(v);
      return this;
    }

    public Builder loopInitializer(LoopInitializerMode v) {
      this.loopInitializer = Objects.requireNonNull(v);
      return this;
    }

    public Builder functionNames(FunctionNameMode v) {
      this.functionNames = Objects.requireNonNull(v);
      return this;
    }

    public Builder bigInt(BigIntMode v) {
      this.bigInt = Objects.requireNonNull(v);
      return this;
    }

    public Builder lexicalMode(LexicalMode v) {
      this.lexicalMode = Objects.requireNonNull(v);
      return this;
    }

    public Builder comments(CommentMode v) {
      this.comments = Objects.requireNonNull(v);
      return this;
    }

    public Builder format(OutputFormat v) {
      this.format = Objects.requireNonNull(v);
      return this;
    }

    public Builder debugArtifact(DebugArtifactMode v) {
      this.debugArtifact = Objects.requireNonNull(v);
      return this;
    }

    public Builder diagnostics(DiagnosticMode v) {
      this.diagnostics = Objects.requireNonNull(v);
      return this;
    }

    public Builder sourceMap(SourceMapMode v) {
      this.sourceMap = Objects.requireNonNull(v);
      return this;
    }

    public Builder sourceMapFile(String v) {
      this.sourceMapFile = Objects.requireNonNull(v);
      return this;
    }

    public Builder sourceMappingUrl(String v) {
      this.sourceMappingUrl = Objects.requireNonNull(v);
      return this;
    }

    /**
     * Copies the argument into a LinkedHashSet, keeping its iteration order, and then requires
     * every element to be non-null.
     */
    public Builder runtimeCapabilities(Set<String> v) {
      this.runtimeCapabilities = new LinkedHashSet<>(Objects.requireNonNull(v));
      for (String capability : runtimeCapabilities) Objects.requireNonNull(capability);
      return this;
    }

    public Builder jsx(JsxOptions v) {
      this.jsx = Objects.requireNonNull(v);
      return this;
    }

    public Builder preset(OutputPreset v) {
      this.preset = Objects.requireNonNull(v);
      return this;
    }

    public Builder maxDiagnostics(int v) {
      this.maxDiagnostics = v;
      return this;
    }

    /**
     * All validation happens in the constructor, so each call either returns a consistent object
     * or throws IllegalArgumentException, and the builder can be reused afterwards.
     */
    public TranspileOptions build() {
      return new TranspileOptions(this);
    }
  }
}
