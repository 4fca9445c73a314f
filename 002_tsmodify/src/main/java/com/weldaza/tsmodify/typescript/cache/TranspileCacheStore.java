/*
 * Stores transpiled JavaScript on disk, one file per cache key at `root/<shard>/<id>.js`. `write`
 * creates the shard directory and makes sure an ignore file exists in the cache directory. It then
 * writes to a `.tmp` file in root, moves it into place and deletes the oldest entries beyond
 * `maxEntries`. Each `read` hit refreshes the file's modified time, and eviction sorts by that
 * time, so the least recently used entries go first. IO failures are logged at debug level and
 * swallowed: reads return empty and writes are dropped.
 */
package com.weldaza.tsmodify.typescript.cache;

import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Filesystem storage for content-addressed transpiled JavaScript. */
final class TranspileCacheStore {
	private static final Logger LOGGER = LoggerFactory.getLogger("TS Modify");
	private static final String TEMP_SUFFIX = ".tmp";

	private final Path root;
	private final Path gitIgnore;
	/**
	 * Clamped to at least 1, so zero or a negative capacity still keeps one entry.
	 */
	private final int maxEntries;

	TranspileCacheStore(Path cacheDirectory, Path root, int maxEntries) {
		this.root = root.toAbsolutePath().normalize();
		// The ignore file lives in `cacheDirectory`, which may differ from `root`; listing and
		// clearing exclude it in case it lies under root.
		this.gitIgnore = cacheDirectory.toAbsolutePath().normalize().resolve(".gitignore");
		this.maxEntries = Math.max(1, maxEntries);
	}

	Path root() {
		return root;
	}

	int maxEntries() {
		return maxEntries;
	}

	/**
	 * A missing file gives empty. A whitespace-only body or one that is not valid UTF-8 is deleted
	 * and reported as a miss.
	 */
	Optional<String> read(TranspileCacheKey key) {
		Path path = pathFor(key);
		try {
			if (!Files.isRegularFile(path)) {
				return Optional.empty();
			}

			String body = Files.readString(path, StandardCharsets.UTF_8);

			if (body.isBlank()) {
				discard(key, "cached body is empty");
				return Optional.empty();
			}

			// The refreshed modified time is what `evictIfOverCapacity` sorts by.
			touch(path); // LRU tracking.
			return Optional.of(body);
		} catch (MalformedInputException e) {
			discard(key, "cached body is not valid UTF-8");
			return Optional.empty();
		} catch (NoSuchFileException ignored) {
			return Optional.empty();
		} catch (IOException | RuntimeException e) {
			LOGGER.debug("Ignoring unreadable TS Modify transpile cache entry {}", path, e);
			return Optional.empty();
		}
	}

	void write(TranspileCacheKey key, String body) {
		Path path = pathFor(key);
		Path temporary = null;
		try {
			Files.createDirectories(path.getParent());
			ensureGitIgnore();
			// Created in root with the key id as prefix. The `.tmp` suffix keeps the partly
			// written file out of `listEntries`, so it is never counted or evicted.
			temporary = Files.createTempFile(root, key.id(), TEMP_SUFFIX);
			Files.writeString(temporary, body, StandardCharsets.UTF_8);
			publish(temporary, path);
			// Clearing the reference stops `finally` from deleting a file that was moved into
			// place; after a failed move the temp file is deleted.
			temporary = null;
		} catch (IOException | RuntimeException e) {
			LOGGER.debug("Failed to store TS Modify transpile cache entry {}", path, e);
		} finally {
			deleteQuietly(temporary);
		}
		// Runs even when the write failed.
		evictIfOverCapacity();
	}

	void discard(TranspileCacheKey key, String reason) {
		LOGGER.debug("Discarding TS Modify transpile cache entry {}: {}", key.id(), reason);
		deleteQuietly(pathFor(key));
	}

	private void ensureGitIgnore() {
		try {
			if (Files.notExists(gitIgnore)) {
				// CREATE_NEW makes a concurrent creation raise FileAlreadyExistsException, which
				// is ignored. The single `*` pattern ignores everything in the directory.
				Files.writeString(gitIgnore, "*\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
			}
		} catch (FileAlreadyExistsException ignored) {
			return;
		} catch (IOException | RuntimeException e) {
			LOGGER.debug("Failed to create TS Modify cache ignore file {}", gitIgnore, e);
		}
	}

	/**
	 * Deletes every regular file under root, including `.tmp` files, but keeps directories and the
	 * ignore file.
	 */
	void clear() {
		try {
			if (!Files.isDirectory(root)) {
				return;
			}

			try (Stream<Path> paths = Files.walk(root)) {
				paths.filter(path -> !path.equals(gitIgnore) && Files.isRegularFile(path))
					.forEach(TranspileCacheStore::deleteQuietly);
			}
		} catch (IOException e) {
			LOGGER.debug("Failed to clear TS Modify transpile cache directory {}", root, e);
		}
	}

	long entryCount() {
		return listEntries().size();
	}

	/**
	 * Tries an atomic replace first; if that is unsupported, a plain replace is used.
	 */
	private void publish(Path temporary, Path target) throws IOException {
		try {
			Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException unsupported) {
			LOGGER.debug("Atomic move is unsupported for {}; falling back to a plain replace", target);
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private void evictIfOverCapacity() {
		List<Path> entries = listEntries();
		// Example: capacity 100 and 103 entries give an overflow of 3, so the three oldest files
		// are deleted.
		int overflow = entries.size() - maxEntries;
		if (overflow <= 0) {
			return;
		}
		
		entries.sort(Comparator.comparingLong(TranspileCacheStore::lastModifiedMillis));
		for (int index = 0; index < overflow && index < entries.size(); index++) {
			Path victim = entries.get(index);
			LOGGER.debug("Evicting TS Modify transpile cache entry {} (capacity {})", victim, maxEntries);
			deleteQuietly(victim);
		}
	}

	/**
	 * Walks every depth under root; files that cannot be visited are skipped rather than ending
	 * the walk.
	 */
	private List<Path> listEntries() {
		List<Path> entries = new ArrayList<>();
		if (!Files.isDirectory(root)) {
			return entries;
		}
		try {
			Files.walkFileTree(root, new SimpleFileVisitor<>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
					if (attributes.isRegularFile()
						&& !file.equals(gitIgnore)
						&& !file.getFileName().toString().endsWith(TEMP_SUFFIX)) {
						entries.add(file);
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exception) {
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			LOGGER.debug("Failed to enumerate TS Modify transpile cache directory {}", root, e);
		}
		return entries;
	}

	private Path pathFor(TranspileCacheKey key) {
		// Example: an id starting `ab` maps to `root/ab/<id>.js`.
		return root.resolve(key.shard()).resolve(key.fileName());
	}

	private static long lastModifiedMillis(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (IOException ignored) {
			// An unreadable time sorts the file as newest, so eviction takes it last.
			return Long.MAX_VALUE;
		}
	}

	private static void touch(Path path) {
		try {
			Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
		} catch (IOException | RuntimeException e) {
			LOGGER.debug("Failed to refresh TS Modify transpile cache access time for {}", path, e);
		}
	}

	private static void deleteQuietly(Path path) {
		// Null is accepted so `write` can call this unconditionally in its `finally`.
		if (path == null) {
			return;
		}
		try {
			Files.deleteIfExists(path);
		} catch (IOException | RuntimeException e) {
			LOGGER.debug("Failed to delete TS Modify transpile cache file {}", path, e);
		}
	}
}
