/*
 * Holds an immutable set of transpile options, built through a fluent Builder and read back
 * through accessors. The KUBEJS preset targets ES5 with runtime syntax lowering, strips static
 * module syntax and isolates top-level names. The PROJECT preset keeps module syntax, rewrites
 * TypeScript module specifiers and copies non-TypeScript files. toBuilder copies every field back
 * into a Builder, so a variant can be derived from a preset without changing it. The Builder
 * rejects null for module kind, source map and decorators with IllegalArgumentException, but it
 * accepts null for the transform target.
 */
package com.weldaza.tsmodify.typescript;

import com.weldaza.transpiler.DecoratorMode;
import com.weldaza.transpiler.JavaScriptTarget;
import com.weldaza.transpiler.ModuleKind;
import com.weldaza.transpiler.SourceMapMode;

public final class TypeScriptTranspileConfig {
    /**
     * Options for KubeJS scripts; decorators stay at the builder default LEGACY.
     */
    public static final TypeScriptTranspileConfig KUBEJS = builder()
        .moduleKind(ModuleKind.PRESERVE)
        .sourceMap(SourceMapMode.NONE)
        .keepComments(true)
        .stripStaticModuleSyntax(true)
        .rewriteTypeScriptModuleSpecifiers(false)
        .transformTarget(JavaScriptTarget.ES5)
        .lowerRuntimeSyntax(true)
        .guardAutomaticSemicolonHazards(true)
        .isolateTopLevelNames(true)
        .legacyFallback(false)
        .copyNonTypeScriptFiles(false)
        .failFast(true)
        .build();

    /**
     * Leaves transformTarget unset, so it is null, and lowerRuntimeSyntax and
     * guardAutomaticSemicolonHazards keep their false defaults.
     */
    public static final TypeScriptTranspileConfig PROJECT = builder()
        .moduleKind(ModuleKind.PRESERVE)
        .sourceMap(SourceMapMode.NONE)
        .keepComments(true)
        .stripStaticModuleSyntax(false)
        .rewriteTypeScriptModuleSpecifiers(true)
        .isolateTopLevelNames(false)
        .legacyFallback(false)
        .copyNonTypeScriptFiles(true)
        .failFast(true)
        .build();

    /**
     * Each field mirrors the Builder field of the same name.
     */
    private final ModuleKind moduleKind;
    private final SourceMapMode sourceMap;
    private final DecoratorMode decorators;
    private final JavaScriptTarget transformTarget;
    private final boolean keepComments;
    private final boolean stripStaticModuleSyntax;
    private final boolean rewriteTypeScriptModuleSpecifiers;
    private final boolean lowerRuntimeSyntax;
    private final boolean guardAutomaticSemicolonHazards;
    private final boolean isolateTopLevelNames;
    private final boolean legacyFallback;
    private final boolean copyNonTypeScriptFiles;
    private final boolean failFast;

    /**
     * Copies every builder field into final fields holding enums or booleans, so a built config
     * never changes even if its builder is reused.
     */
    private TypeScriptTranspileConfig(Builder builder) {
        moduleKind = builder.moduleKind;
        sourceMap = builder.sourceMap;
        decorators = builder.decorators;
        transformTarget = builder.transformTarget;
        keepComments = builder.keepComments;
        stripStaticModuleSyntax = builder.stripStaticModuleSyntax;
        rewriteTypeScriptModuleSpecifiers = builder.rewriteTypeScriptModuleSpecifiers;
        lowerRuntimeSyntax = builder.lowerRuntimeSyntax;
        guardAutomaticSemicolonHazards = builder.guardAutomaticSemicolonHazards;
        isolateTopLevelNames = builder.isolateTopLevelNames;
        legacyFallback = builder.legacyFallback;
        copyNonTypeScriptFiles = builder.copyNonTypeScriptFiles;
        failFast = builder.failFast;
    }

    public static Builder builder() { return new Builder(); }
    /**
     * Example: KUBEJS.toBuilder().failFast(false).build() gives a new config with only failFast
     * changed and leaves KUBEJS as it was.
     */
    public Builder toBuilder() { return new Builder(this); }

    public ModuleKind moduleKind() { return moduleKind; }
    public SourceMapMode sourceMap() { return sourceMap; }
    public DecoratorMode decorators() { return decorators; }
    public JavaScriptTarget transformTarget() { return transformTarget; }
    public boolean keepComments() { return keepComments; }
    public boolean stripStaticModuleSyntax() { return stripStaticModuleSyntax; }
    public boolean rewriteTypeScriptModuleSpecifiers() { return rewriteTypeScriptModuleSpecifiers; }
    public boolean lowerRuntimeSyntax() { return lowerRuntimeSyntax; }
    public boolean guardAutomaticSemicolonHazards() { return guardAutomaticSemicolonHazards; }
    public boolean isolateTopLevelNames() { return isolateTopLevelNames; }
    public boolean legacyFallback() { return legacyFallback; }
    public boolean copyNonTypeScriptFiles() { return copyNonTypeScriptFiles; }
    public boolean failFast() { return failFast; }

    public static final class Builder {
        /**
         * These defaults apply only to builder(); the copying constructor overwrites every one of
         * them.
         */
        private ModuleKind moduleKind = ModuleKind.PRESERVE;
        private SourceMapMode sourceMap = SourceMapMode.NONE;
        private DecoratorMode decorators = DecoratorMode.LEGACY;
        /**
         * Has no default, so a config built without setting it reports null from
         * transformTarget().
         */
        private JavaScriptTarget transformTarget;
        private boolean keepComments = true;
        private boolean stripStaticModuleSyntax;
        private boolean rewriteTypeScriptModuleSpecifiers = true;
        private boolean lowerRuntimeSyntax;
        private boolean guardAutomaticSemicolonHazards;
        private boolean isolateTopLevelNames;
        private boolean legacyFallback;
        private boolean copyNonTypeScriptFiles = true;
        private boolean failFast = true;

        private Builder() {}

        /**
         * Must copy the same field set as the main constructor; a field missing here would reset
         * to its default in every toBuilder copy.
         */
        private Builder(TypeScriptTranspileConfig config) {
            moduleKind = config.moduleKind;
            sourceMap = config.sourceMap;
            decorators = config.decorators;
            transformTarget = config.transformTarget;
            keepComments = config.keepComments;
            stripStaticModuleSyntax = config.stripStaticModuleSyntax;
            rewriteTypeScriptModuleSpecifiers = config.rewriteTypeScriptModuleSpecifiers;
            lowerRuntimeSyntax = config.lowerRuntimeSyntax;
            guardAutomaticSemicolonHazards = config.guardAutomaticSemicolonHazards;
            isolateTopLevelNames = config.isolateTopLevelNames;
            legacyFallback = config.legacyFallback;
            copyNonTypeScriptFiles = config.copyNonTypeScriptFiles;
            failFast = config.failFast;
        }

        /**
         * Null is rejected here, and the defaults are non-null, so moduleKind, sourceMap and
         * decorators are never null in a built config.
         */
        public Builder moduleKind(ModuleKind value) {
            moduleKind = requireNonNull(value, "moduleKind"); return this;
        }

        public Builder sourceMap(SourceMapMode value) {
            sourceMap = requireNonNull(value, "sourceMap"); return this;
        }

        public Builder decorators(DecoratorMode value) {
            decorators = requireNonNull(value, "decorators"); return this;
        }

        public Builder transformTarget(JavaScriptTarget value) {
            // Unlike the enum setters above, this one accepts null and stores it as is.
            transformTarget = value; return this;
        }

        public Builder keepComments(boolean value) {
            keepComments = value; return this;
        }

        public Builder stripStaticModuleSyntax(boolean value) {
            stripStaticModuleSyntax = value; return this;
        }

        public Builder rewriteTypeScriptModuleSpecifiers(boolean value) {
            rewriteTypeScriptModuleSpecifiers = value; return this;
        }

        public Builder lowerRuntimeSyntax(boolean value) {
            lowerRuntimeSyntax = value; return this;
        }

        public Builder guardAutomaticSemicolonHazards(boolean value) {
            guardAutomaticSemicolonHazards = value; return this;
        }

        public Builder isolateTopLevelNames(boolean value) {
            isolateTopLevelNames = value; return this;
        }

        public Builder legacyFallback(boolean value) {
            legacyFallback = value; return this;
        }

        public Builder copyNonTypeScriptFiles(boolean value) {
            copyNonTypeScriptFiles = value; return this;
        }

        public Builder failFast(boolean value) {
            failFast = value; return this;
        }

        /**
         * Each call snapshots the builder's current values, so one builder can produce several
         * configs.
         */
        public TypeScriptTranspileConfig build() {
            return new TypeScriptTranspileConfig(this);
        }

        /**
         * Throws IllegalArgumentException naming the option, e.g. "sourceMap cannot be null".
         */
        private static <T> T requireNonNull(T value, String name) {
            if (value == null) { throw new IllegalArgumentException(name + " cannot be null"); }
            return value;
        }
    }
}
