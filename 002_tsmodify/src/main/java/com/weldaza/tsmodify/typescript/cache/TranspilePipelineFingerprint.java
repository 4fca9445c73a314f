/*
 * Builds a newline-separated descriptor from the kubejs module transpile config, the Translanguage
 * engine version and hash, a fixed Rhino preset, the post-processing version and the mod version.
 * It then hashes the descriptor to a SHA-256 hex string. The hash is computed once at class
 * initialization and reused as part of every transpile cache key, so settings changed later in the
 * same JVM are not reflected.
 */
package com.weldaza.tsmodify.typescript.cache;

import com.weldaza.tsmodify.typescript.TranslanguageCompiler;
import com.weldaza.tsmodify.typescript.TypeScriptTranspileConfig;
import com.weldaza.tsmodify.typescript.TypeScriptTranspiler;

import java.nio.charset.StandardCharsets;

/**
 * Identity of the TypeScript transpile pipeline, hashed into every cache key so that a change to any
 * listed setting, the engine or the mod version yields different keys.
 */
public final class TranspilePipelineFingerprint {

    /**
     * Appears as "format=" in the descriptor; changing it changes every key. It is separate from
     * the "v1" directory name used by TranspileDiskCache.
     */
    public static final int CACHE_FORMAT_VERSION = 1;

    /**
     * Any change to this string changes the descriptor and therefore every cache key.
     */
    public static final String POST_PROCESSING_VERSION = "4";

    // Fallback when the package carries no implementation version.
    private static final String DEV_MOD_VERSION = "dev";

    /**
     * Evaluated once during class initialization; an exception from describe() here would make the
     * class fail to initialize.
     */
    private static final String VALUE = compute();

    private TranspilePipelineFingerprint() {
    }

    public static String value() {
        return VALUE;
    }

    public static String describe() {
        return describe(TypeScriptTranspiler.kubeJsModuleConfig());
    }

    /**
     * Labels, order and separators all feed the hash, so reordering lines changes every key even
     * if no setting changes. A null transformTarget is written as "none".
     */
    static String describe(TypeScriptTranspileConfig config) {
        return "format=" + CACHE_FORMAT_VERSION
                + "\nmode=kubejs-module-body"
                + "\nmoduleKind=" + config.moduleKind().name()
                + "\nsourceMap=" + config.sourceMap().name()
                + "\ndecorators=" + config.decorators().name()
                + "\ntransformTarget=" + (config.transformTarget() == null
                ? "none"
                : config.transformTarget().name())
                + "\nkeepComments=" + config.keepComments()
                + "\nstripStaticModuleSyntax=" + config.stripStaticModuleSyntax()
                + "\nrewriteTypeScriptModuleSpecifiers=" + config.rewriteTypeScriptModuleSpecifiers()
                + "\nlowerRuntimeSyntax=" + config.lowerRuntimeSyntax()
                + "\nguardAutomaticSemicolonHazards=" + config.guardAutomaticSemicolonHazards()
                + "\nisolateTopLevelNames=" + config.isolateTopLevelNames()
                + "\nlegacyFallback=" + config.legacyFallback()
                + "\ncopyNonTypeScriptFiles=" + config.copyNonTypeScriptFiles()
                + "\nfailFast=" + config.failFast()
                + "\nengine=Translanguage:" + TranslanguageCompiler.version()
                + "\nengineSha256=" + TranslanguageCompiler.sha256()
                + "\nrhinoPreset=KUBEJS_RHINO_2001_2_3_BUILD_6:lexical=LOOSE:format=READABLE"
                + "\npostProcessing=" + POST_PROCESSING_VERSION
                + "\nmodVersion=" + modVersion();
    }

    private static String compute() {
        String descriptor = describe();
        return TranspileCacheKey.sha256Hex(descriptor.getBytes(StandardCharsets.UTF_8));
    }

    public static String modVersion() {
        Package modPackage = TranspilePipelineFingerprint.class.getPackage();
        // The implementation version usually comes from the jar manifest; when it is missing or
        // blank, "dev" is used, so all such builds share keys.
        String version = modPackage == null ? null : modPackage.getImplementationVersion();
        return version == null || version.isBlank() ? DEV_MOD_VERSION : version;
    }
}
