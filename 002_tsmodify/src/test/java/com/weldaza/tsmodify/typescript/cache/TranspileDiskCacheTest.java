/*
 * Checks the transpile cache key and eviction in the disk cache. Keys depend on the source bytes,
 * the file extension and the pipeline string, but not on the folder or base name. Entries live at
 * root/shard/fileName, and age backdates an entry file so the eviction order is fixed.
 */
package com.weldaza.tsmodify.typescript.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranspileDiskCacheTest {
	private static final byte[] A = bytes("let a = 1");
	private static final byte[] B = bytes("let b = 2");

	@Test
	void keyFollowsContentMediaTypeAndPipelineNotPath() {
		assertEquals(TranspileCacheKey.of("a/x.ts", A, "p"), TranspileCacheKey.of("b/y.ts", A, "p"));
		assertNotEquals(TranspileCacheKey.of("x.ts", A, "p"), TranspileCacheKey.of("x.tsx", A, "p"));
		assertNotEquals(TranspileCacheKey.of("x.ts", A, "p"), TranspileCacheKey.of("x.ts", A, "q"));
		assertNotEquals(TranspileCacheKey.of("x.ts", A, "p"), TranspileCacheKey.of("x.ts", B, "p"));
	}

	@Test
	void leastRecentlyUsedEntryIsEvicted(@TempDir Path root) throws IOException {
		// Created with a limit of 2, so a third store must evict one entry.
		TranspileDiskCache cache = TranspileDiskCache.create(root, 2);
		cache.store("a.ts", A, "var a");
		cache.store("b.ts", B, "var b");
		age(root, "a.ts", A, 1_000);
		// a at 1000 ms is older than b at 2000 ms, so without the read, a would be the one to go.
		age(root, "b.ts", B, 2_000);
		// The read makes a the most recently used, so the third entry pushes b out.
		assertEquals(Optional.of("var a"), cache.lookup("a.ts", A));
		cache.store("c.ts", bytes("let c"), "var c");

		assertEquals(Optional.empty(), cache.lookup("b.ts", B));
		assertEquals(Optional.of("var a"), cache.lookup("a.ts", A));
		assertEquals(Optional.of("var c"), cache.lookup("c.ts", bytes("let c")));
	}

	private static void age(Path root, String name, byte[] source, long millis) throws IOException {
		// age finds the entry only if the cache keys it with this same pipeline fingerprint.
		TranspileCacheKey key = TranspileCacheKey.of(name, source, TranspilePipelineFingerprint.value());
		Files.setLastModifiedTime(root.resolve(key.shard()).resolve(key.fileName()), FileTime.fromMillis(millis));
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
