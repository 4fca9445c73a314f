package com.weldaza.tsmodify.typescript.cache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

/**
 * Content-addressed identity for one cacheable KubeJS TypeScript transpile.
 *
 * <p>The key is derived from the source bytes, the media-type extension and the pipeline
 * fingerprint; timestamps and filesystem paths do not take part in it.</p>
 */
public final class TranspileCacheKey {
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	/**
	 * Cache-identity schema marker. Changing this string changes every key derived from it.
	 */
	private static final String KEY_DESCRIPTOR_VERSION = "tsmodify-cache-key-v1";

	private final String id;
	private final String contentHash;
	private final String pipelineFingerprint;
	private final String extension;

	private TranspileCacheKey(String id, String contentHash, String pipelineFingerprint, String extension) {
		this.id = id;
		this.contentHash = contentHash;
		this.pipelineFingerprint = pipelineFingerprint;
		this.extension = extension;
	}

	public static TranspileCacheKey of(String sourceName, byte[] sourceBytes, String pipelineFingerprint) {
		Objects.requireNonNull(sourceName, "KubeJS TypeScript source name cannot be null");
		Objects.requireNonNull(sourceBytes, "KubeJS TypeScript source bytes cannot be null");
		Objects.requireNonNull(pipelineFingerprint, "Transpile pipeline fingerprint cannot be null");

		// Only the raw bytes are hashed, so identical content under different paths shares an
		// entry.
		String contentHash = sha256Hex(sourceBytes);
		String extension = mediaTypeExtension(sourceName);
		// The extension is part of the key, so the same bytes as .ts and .tsx get different
		// entries. A non-TypeScript name contributes an empty extension.
		String descriptor = KEY_DESCRIPTOR_VERSION + '\n'
			+ extension + '\n'
			+ pipelineFingerprint + '\n'
			+ contentHash;
		String id = sha256Hex(descriptor.getBytes(StandardCharsets.UTF_8));
		return new TranspileCacheKey(id, contentHash, pipelineFingerprint, extension);
	}

	/** Returns the TypeScript media-type suffix of the source name, or an empty string. */
	public static String mediaTypeExtension(String sourceName) {
		String lower = sourceName.toLowerCase(Locale.ROOT);
		if (lower.endsWith(".tsx")) {
			return ".tsx";
		}
		if (lower.endsWith(".mts")) {
			return ".mts";
		}
		if (lower.endsWith(".cts")) {
			return ".cts";
		}
		if (lower.endsWith(".ts")) {
			return ".ts";
		}
		return "";
	}

	/** Cache identifier: SHA-256 over key version, extension, pipeline fingerprint and content hash. */
	public String id() {
		return id;
	}

	/** First two hexadecimal characters of {@link #id()}, avoiding a large flat directory. */
	public String shard() {
		// The id is always 64 hex characters, so this is safe and gives at most 256 shard
		// directories.
		return id.substring(0, 2);
	}

	/** File name of the cached JavaScript entry. */
	public String fileName() {
		return id + ".js";
	}

	public String contentHash() {
		return contentHash;
	}

	public String pipelineFingerprint() {
		return pipelineFingerprint;
	}

	public String extension() {
		return extension;
	}

	public static String sha256Hex(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return toHex(digest.digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is unavailable in this JVM", e);
		}
	}

	private static String toHex(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int index = 0; index < bytes.length; index++) {
			// The mask makes the byte unsigned: byte -1 becomes 0xff and then "ff".
			int value = bytes[index] & 0xff;
			hex[index * 2] = HEX[value >>> 4];
			hex[index * 2 + 1] = HEX[value & 0x0f];
		}
		return new String(hex);
	}

	@Override
	public boolean equals(Object other) {
		// Equality uses the id alone; the other fields are all inputs to it.
		return other instanceof TranspileCacheKey key && id.equals(key.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
