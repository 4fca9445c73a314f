/*
 * Wraps an optional TranspileCacheStore and caches transpiled bodies keyed by source name, source
 * bytes and the pipeline fingerprint, so a pipeline change yields different keys. A null store
 * means the cache is disabled: lookups return empty, stores do nothing and the entry count is
 * zero. Lookup and store catch RuntimeExceptions and log them at debug level, so a broken cache
 * falls back to a miss instead of failing the transpile. The shared instance is built once, on the
 * first call to shared(), from system properties.
 */
package com.weldaza.tsmodify.typescript.cache;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent disk cache of TypeScript transpile results. By default the cache is rooted below the KubeJS
 * directory; a system property can point it elsewhere.
 */
public final class TranspileDiskCache {

    /**
     * Absent or blank means enabled; any other value goes through Boolean.parseBoolean, so "yes"
     * or "1" disable the cache just as "false" does.
     */
    public static final String ENABLED_PROPERTY = "tsmodify.transpileCache";

    /**
     * Values below 1 are raised to 1, and unparsable values fall back to DEFAULT_MAX_ENTRIES.
     */
    public static final String MAX_ENTRIES_PROPERTY = "tsmodify.transpileCacheMaxEntries";

    /**
     * A blank value counts as unset and selects the default location under the KubeJS directory.
     */
    public static final String DIRECTORY_PROPERTY = "tsmodify.transpileCacheDir";

    public static final String CACHE_DIRECTORY_NAME = "tsmodify-cache";

    public static final String CACHE_FORMAT_DIRECTORY = "v1";

    public static final int DEFAULT_MAX_ENTRIES = 4096;

    private static final Logger LOGGER = LoggerFactory.getLogger("TS Modify");

    private final TranspileCacheStore store;

    private final boolean enabled;

    private TranspileDiskCache(TranspileCacheStore store) {
        this.store = store;
        // Fixed at construction, so an instance never switches between enabled and disabled.
        this.enabled = store != null;
    }

    public static TranspileDiskCache shared() {
        return Shared.INSTANCE;
    }

    public static TranspileDiskCache create(Path root, int maxEntries) {
        // The same path is passed twice, so an explicit root gets no format subdirectory, unlike
        // createDefault.
        return new TranspileDiskCache(new TranspileCacheStore(root, root, maxEntries));
    }

    static TranspileDiskCache createDefault(Path kubejsDirectory, int maxEntries) {
        // Yields <kubejs>/tsmodify-cache, with the "v1" format subdirectory passed to the store as
        // its second path.
        Path cacheRoot = kubejsDirectory.resolve(CACHE_DIRECTORY_NAME);
        return new TranspileDiskCache(new TranspileCacheStore(
                cacheRoot, cacheRoot.resolve(CACHE_FORMAT_DIRECTORY), maxEntries));
    }

    public static TranspileDiskCache disabled() {
        return new TranspileDiskCache(null);
    }

    public boolean enabled() {
        return this.enabled;
    }

    public Path root() {
        return this.store == null ? null : this.store.root();
    }

    public Optional<String> lookup(String sourceName, byte[] sourceBytes) {
        if (this.store == null) {
            return Optional.empty();
        }
        try {
            return this.store.read(TranspileCacheKey.of(sourceName, sourceBytes, TranspilePipelineFingerprint.value()));
        } catch (RuntimeException exception) {
            LOGGER.debug("Ignoring TS Modify transpile cache lookup failure for {}", sourceName, exception);
            return Optional.empty();
        }
    }

    public void store(String sourceName, byte[] sourceBytes, String body) {
        // Checked before building the key, so a disabled cache never hashes the source.
        if (this.store == null || body == null || body.isEmpty()) {
            // Null or empty bodies are never cached.
            return;
        }
        try {
            this.store.write(TranspileCacheKey.of(sourceName, sourceBytes, TranspilePipelineFingerprint.value()), body);
        } catch (RuntimeException exception) {
            LOGGER.debug("Ignoring TS Modify transpile cache store failure for {}", sourceName, exception);
        }
    }

    public void clear() {
        if (this.store != null) {
            this.store.clear();
        }
    }

    public long entryCount() {
        return this.store == null ? 0L : this.store.entryCount();
    }

    /**
     * Builds the same key that lookup and store use, and works even when the cache is disabled
     * because it never touches the store.
     */
    public TranspileCacheKey keyFor(String sourceName, byte[] sourceBytes) {
        return TranspileCacheKey.of(sourceName, sourceBytes, TranspilePipelineFingerprint.value());
    }

    private static TranspileDiskCache createShared() {
        // Checked before any path is resolved, so a disabled cache never creates or reads a
        // directory.
        if (!isEnabledByProperty()) {
            LOGGER.info("TS Modify transpile disk cache is disabled by -D{}=false", ENABLED_PROPERTY);
            return disabled();
        }
        try {
            String directoryOverride = System.getProperty(DIRECTORY_PROPERTY);
            int maxEntries = resolveMaxEntries();
            // For example, -Dtsmodify.transpileCacheDir=/tmp/c uses /tmp/c directly, while an
            // unset or blank property uses the KubeJS default.
            TranspileDiskCache cache = directoryOverride == null || directoryOverride.isBlank()
                    ? createDefault(KubeJSPaths.DIRECTORY, maxEntries)
                    : create(Path.of(directoryOverride), maxEntries);
            LOGGER.info("TS Modify transpile disk cache at {} (fingerprint {})",
                    cache.root(), TranspilePipelineFingerprint.value());
            // The guard skips the entryCount call entirely when debug logging is off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("TS Modify transpile disk cache holds {} cached bodies", cache.entryCount());
            }
            return cache;
        } catch (RuntimeException exception) {
            // Covers failures such as Path.of rejecting the override string with
            // InvalidPathException, which leaves the shared cache disabled.
            LOGGER.warn("TS Modify transpile disk cache is unavailable; continuing without it", exception);
            return disabled();
        }
    }

    private static boolean isEnabledByProperty() {
        String value = System.getProperty(ENABLED_PROPERTY);
        if (value == null || value.isBlank()) {
            return true;
        }
        return Boolean.parseBoolean(value.trim());
    }

    private static int resolveMaxEntries() {
        String value = System.getProperty(MAX_ENTRIES_PROPERTY);
        if (value == null || value.isBlank()) {
            return DEFAULT_MAX_ENTRIES;
        }
        try {
            // "0" and "-5" both become 1; "99999999999" overflows int and lands in the
            // NumberFormatException branch, giving 4096.
            return Math.max(1, Integer.parseInt(value.trim()));
        } catch (NumberFormatException exception) {
            LOGGER.warn("Ignoring invalid -D{}=\"{}\"; using {}", MAX_ENTRIES_PROPERTY, value, DEFAULT_MAX_ENTRIES);
            return DEFAULT_MAX_ENTRIES;
        }
    }

    private static final class Shared {

        /**
         * The holder class is initialized only on the first shared() call, and JVM class
         * initialization runs createShared exactly once even across threads.
         */
        private static final TranspileDiskCache INSTANCE = createShared();
    }
}
