/*
 * Turns KubeJS TypeScript script files into transpiled module bodies and resolves import
 * specifiers between them. preload transpiles a file, stores the body under a "namespace:path" id
 * for its domain, and reduces the script to its comment lines plus a requireSelf call. getSource
 * returns a stored body, or reads and transpiles the file on first request. resolve maps a
 * specifier, relative to the importing module's id, onto the id of a module that exists. Three
 * static concurrent maps, keyed by domain name, hold this state for every domain, and clear()
 * empties them all.
 */
package com.weldaza.tsmodify.typescript.module;

import com.weldaza.tsmodify.typescript.TypeScriptTranspileException;
import com.weldaza.tsmodify.typescript.TypeScriptTranspiler;
import com.weldaza.tsmodify.typescript.cache.TranspileDiskCache;
import com.weldaza.tsmodify.typescript.cache.TranspileMetrics;

import dev.latvian.mods.kubejs.script.ScriptFileInfo;
import dev.latvian.mods.kubejs.script.ScriptSource;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps KubeJS TypeScript sources to module ids and resolves relative imports
 * between them.
 */
public final class TypeScriptModuleRegistry {

	/**
	 * Namespace that makes an id refer to the domain's shared root instead of its own root.
	 */
	private static final String SHARED_NAMESPACE = "shared";

	/**
	 * Transpiled bodies keyed by domain name and module id, filled by register and by getSource's
	 * lazy disk loads.
	 */
	private static final Map<SourceKey, ModuleSource> SOURCES = new ConcurrentHashMap<>();
	/**
	 * Memo of resolveExisting results, keyed by domain, namespace and normalized requested path.
	 */
	private static final Map<ResolutionKey, String> RESOLVED_MODULE_IDS = new ConcurrentHashMap<>();
	/**
	 * Ids whose files were found on disk but may not be loaded yet, so isSourceAvailable can skip
	 * repeated file-system probes.
	 */
	private static final Set<SourceKey> AVAILABLE_SOURCES = ConcurrentHashMap.newKeySet();

	private TypeScriptModuleRegistry() {
	}

	/**
	 * Matches the absolute path against each type's root directory first; otherwise it matches the
	 * relative file name against a "<name>_scripts/" prefix, with backslashes turned into slashes.
	 * Returns null when neither test matches, and the first type in VALUES order wins.
	 */
	public static ScriptType inferScriptType(ScriptSource source, ScriptFileInfo info) {
		if (source instanceof ScriptSource.FromPath fromPath) {
			Path path = fromPath.getPath(info).toAbsolutePath().normalize();
			for (ScriptType type : ScriptType.VALUES) {
				Path root = type.path.toAbsolutePath().normalize();
				if (path.startsWith(root)) {
					return type;
				}
			}
		}

		String file = normalizeSeparators(info.file);
		for (ScriptType type : ScriptType.VALUES) {
			if (file.startsWith(type.name + "_scripts/")) {
				return type;
			}
		}

		return null;
	}

	public static List<String> preload(ScriptType type, String namespace, String file, List<String> lines) {
		return preload(TypeScriptScriptDomain.from(type), namespace, type.name, file, lines);
	}

	/**
	 * Non-transpilable files come back as the same list, untouched. Otherwise the whole file is
	 * transpiled and registered at once. For example, file "kubejs/server_scripts/lib/a.ts" with
	 * scriptDomainName "server" and a null namespace gives id "kubejs:lib/a.ts".
	 */
	public static List<String> preload(TypeScriptScriptDomain domain, String namespace, String scriptDomainName, String file, List<String> lines) {
		if (!TypeScriptTranspiler.isTranspilableTypeScriptFile(file)) {
			return lines;
		}

		String path = normalizeScriptPath(scriptDomainName, file);
		String id = moduleId(namespace, path);
		String source = String.join("\n", lines);

		register(domain, id, path, transpileModuleBody(path, source));

		List<String> out = new ArrayList<>();
		for (String line : lines) {
			String trimmed = line.trim();
			// Only whole-line comments are kept. The code now lives in the registered body, and
			// the emitted call loads it from there.
			if (trimmed.startsWith("//")) {
				out.add(line);
			}
		}
		// The id is escaped so a backslash or quote in it cannot end the JavaScript string literal
		// early.
		out.add("__tsmodify_modules.requireSelf(\"" + escapeJavaScript(id) + "\", this);");
		return out;
	}

	public static void register(ScriptType type, String id, String sourceName, String body) {
		register(TypeScriptScriptDomain.from(type), id, sourceName, body);
	}

	public static void register(TypeScriptScriptDomain domain, String id, String sourceName, String body) {
		// A later registration with the same domain and id replaces the earlier one.
		SOURCES.put(new SourceKey(domain.name(), id), new ModuleSource(sourceName, body));
	}

	public static ModuleSource getSource(ScriptType type, String id) {
		return getSource(TypeScriptScriptDomain.from(type), id);
	}

	/**
	 * Null results are not cached, so a file added later can still load. A read error throws
	 * instead of returning null.
	 */
	public static ModuleSource getSource(TypeScriptScriptDomain domain, String id) {
		SourceKey key = new SourceKey(domain.name(), id);
		ModuleSource source = SOURCES.get(key);
		if (source != null) {
			return source;
		}

		source = loadSourceFromDisk(domain, id);
		if (source != null) {
			SOURCES.put(key, source);
		}
		return source;
	}

	public static String resolve(ScriptType type, String requesterId, String specifier) {
		return resolve(TypeScriptScriptDomain.from(type), requesterId, specifier);
	}

	/**
	 * "shared:" specifiers go straight to the shared namespace. Bare names are rejected. A leading
	 * "/" resolves from the directory above the domain root, and anything else resolves from the
	 * requester's directory. For example, requester "kubejs:lib/a.ts" with "./b" targets
	 * root/lib/b, which yields "kubejs:lib/b.ts" if that file exists.
	 */
	public static String resolve(TypeScriptScriptDomain domain, String requesterId, String specifier) {
		ParsedModuleId requester = parseModuleId(requesterId);
		// Query and fragment suffixes are dropped, so "./b.js?x#y" becomes "./b.js".
		String spec = stripSpecifierSuffix(specifier);

		if (spec.isBlank()) {
			throw new TypeScriptTranspileException("Empty TypeScript module specifier in '" + requesterId + "'");
		}

		if (spec.startsWith("shared:")) {
			return resolveExisting(domain, SHARED_NAMESPACE, spec.substring("shared:".length()));
		}

		if (!spec.startsWith(".") && !spec.startsWith("/")) {
			throw new TypeScriptTranspileException("Unsupported bare TypeScript module specifier '" + specifier
					+ "' in '" + requesterId + "'");
		}

		Path root = domain.root().toAbsolutePath().normalize();
		Path shared = domain.sharedRoot().toAbsolutePath().normalize();
		Path requesterRoot = requester.shared() ? shared : root;
		Path requesterFile = requesterRoot.resolve(requester.path()).normalize();
		// A requester path with no parent falls back to its root as the base directory.
		Path baseDir = requesterFile.getParent() == null ? requesterRoot : requesterFile.getParent();
		Path scriptsRoot = root.getParent() == null ? root : root.getParent();
		Path target = spec.startsWith("/")
				? scriptsRoot.resolve(spec.substring(1)).normalize()
				: baseDir.resolve(spec).normalize();

		// Shared is tested before root, so a target under the shared root gets the shared
		// namespace even if that root sits inside the domain root.
		if (target.startsWith(shared)) {
			return resolveExisting(domain, SHARED_NAMESPACE, toModulePath(shared.relativize(target)));
		}
		// A shared requester has no namespace of its own in the domain root; the domain's is taken.
		if (target.startsWith(root)) {
			return resolveExisting(domain, requester.shared() ? domain.name() : requester.namespace(),
					toModulePath(root.relativize(target)));
		}

		// Normalization has already collapsed "..", so a specifier that climbs out of both roots
		// ends up here.
		throw new TypeScriptTranspileException("TypeScript module '" + specifier + "' from '" + requesterId
				+ "' resolves outside " + domain.name() + " and shared script roots");
	}

	/**
	 * After this, every body is re-read, re-transpiled and re-resolved on demand.
	 */
	public static void clear() {
		SOURCES.clear();
		RESOLVED_MODULE_IDS.clear();
		AVAILABLE_SOURCES.clear();
	}

	/**
	 * A null or blank namespace becomes "kubejs", so ("", "./a/b.ts") gives "kubejs:a/b.ts".
	 */
	static String moduleId(String namespace, String path) {
		String safeNamespace = namespace == null || namespace.isBlank() ? "kubejs" : namespace;
		return safeNamespace + ":" + normalizeModulePath(path);
	}

	/**
	 * Only successful lookups are cached, until clear() is called; a failure throws every time, so
	 * a file added later can still resolve.
	 */
	private static String resolveExisting(TypeScriptScriptDomain domain, String namespace, String requestedPath) {
		String normalized = normalizeModulePath(requestedPath);
		ResolutionKey resolutionKey = new ResolutionKey(domain.name(), namespace, normalized);
		String cached = RESOLVED_MODULE_IDS.get(resolutionKey);
		if (cached != null) {
			return cached;
		}

		// Candidates are tried in list order and the first available one wins. The error message
		// names only the first candidate.
		List<String> candidates = candidatePaths(normalized);

		for (String candidate : candidates) {
			String id = namespace + ":" + candidate;
			if (isSourceAvailable(domain, id)) {
				RESOLVED_MODULE_IDS.put(resolutionKey, id);
				return id;
			}
		}

		throw new TypeScriptTranspileException("Cannot resolve TypeScript module '" + requestedPath + "' as '"
				+ namespace + ":" + candidates.get(0) + "'");
	}

	private static boolean isSourceAvailable(TypeScriptScriptDomain domain, String id) {
		SourceKey key = new SourceKey(domain.name(), id);
		// A registered source counts as available even with no file behind it, as with bodies
		// stored by preload.
		if (SOURCES.containsKey(key) || AVAILABLE_SOURCES.contains(key)) {
			return true;
		}

		// Negative probes are not remembered, so a missing file is checked again on every call.
		boolean available = probeSourceAvailability(domain, id);
		if (available) {
			AVAILABLE_SOURCES.add(key);
		}
		return available;
	}

	private static boolean probeSourceAvailability(TypeScriptScriptDomain domain, String id) {
		ParsedModuleId module = parseModuleId(id);
		// The extension test runs on the id's path text before any file-system access.
		if (!TypeScriptTranspiler.isTranspilableTypeScriptFile(module.path())) {
			return false;
		}

		// The same containment check as loadSourceFromDisk, so an id that cannot be loaded does not
		// resolve.
		Path sourceRoot = (module.shared() ? domain.sharedRoot() : domain.root()).toAbsolutePath().normalize();
		Path sourcePath = sourceRoot.resolve(module.path()).normalize();
		return sourcePath.startsWith(sourceRoot) && Files.isRegularFile(sourcePath);
	}

	private static ModuleSource loadSourceFromDisk(TypeScriptScriptDomain domain, String id) {
		ParsedModuleId module = parseModuleId(id);
		Path sourceRoot = module.shared() ? domain.sharedRoot() : domain.root();
		Path sourcePath = sourceRoot.resolve(module.path()).normalize();
		Path root = sourceRoot.toAbsolutePath().normalize();
		Path file = sourcePath.toAbsolutePath().normalize();

		if (!file.startsWith(root) || !TypeScriptTranspiler.isTranspilableTypeScriptFile(file.toString())) {
			return null;
		}
		if (!Files.isRegularFile(file)) {
			return null;
		}

		try {
			String source = Files.readString(file, StandardCharsets.UTF_8);
			// Shared modules get the shared scripts directory prefixed to their name. Their cache
			// key and metrics name therefore differ from a domain module with the same relative
			// path.
			String sourceName = module.shared() ? TypeScriptScriptDirectories.SHARED_SCRIPTS + "/" + module.path() : module.path();
			return new ModuleSource(sourceName, transpileModuleBody(sourceName, source));
		} catch (IOException e) {
			throw new TypeScriptTranspileException("Failed to read TypeScript module '" + id + "'", e);
		}
	}

	/**
	 * Transpile a module body, going through the shared {@link TranspileDiskCache}
	 * and recording the outcome in the transpile metrics.
	 */
	private static String transpileModuleBody(String sourceName, String rawSource) {
		TranspileDiskCache cache = TranspileDiskCache.shared();
		String canonical = canonicalSourceText(rawSource);
		// Metrics record the UTF-8 byte length of the canonical text, not its character count.
		byte[] source = canonical.getBytes(StandardCharsets.UTF_8);

		long start = System.nanoTime();
		// The cache key is the source name plus the canonical bytes. The timer starts before the
		// lookup, so the reported time includes it.
		Optional<String> cached = cache.lookup(sourceName, source);
		if (cached.isPresent()) {
			TranspileMetrics.record(
					sourceName, source.length, System.nanoTime() - start,
					TranspileMetrics.Outcome.HIT);
			return cached.get();
		}

		String transpiled = TypeScriptTranspiler.transpileKubeJsModuleBody(sourceName, canonical).code();
		long elapsed = System.nanoTime() - start;
		// A miss with the cache disabled is recorded as BYPASS instead of MISS.
		TranspileMetrics.record(sourceName, source.length, elapsed,
				cache.enabled()
						? TranspileMetrics.Outcome.MISS
						: TranspileMetrics.Outcome.BYPASS);

		cache.store(sourceName, source, transpiled);
		return transpiled;
	}

	/**
	 * Canonical source form: normalize CR line endings to LF and trim trailing
	 * line breaks. Used both as the disk-cache key and as the text that is
	 * transpiled.
	 */
	static String canonicalSourceText(String source) {
		String text = source;
		// The replace calls are skipped when the text has no CR.
		if (text.indexOf('\r') >= 0) {
			// CRLF is replaced first so it becomes a single LF. For example, "a\r\nb\r\n\r\n" ends
			// as "a\nb".
			text = text.replace("\r\n", "\n").replace('\r', '\n');
		}
		int len = text.length();
		while (len > 0 && text.charAt(len - 1) == '\n') {
			len--;
		}
		// The same string instance is returned when nothing was trimmed.
		return len == text.length() ? text : text.substring(0, len);
	}

	/**
	 * Example: "util" yields util, util.ts, util.tsx, util.mts, util.cts, then util/index.ts
	 * through util/index.cts. "a.js" yields a.js, a.ts, a.tsx. A path already ending in a
	 * TypeScript extension yields only itself. Extension tests ignore case, but the original base
	 * text is kept.
	 */
	private static List<String> candidatePaths(String path) {
		String lower = path.toLowerCase(Locale.ROOT);
		List<String> candidates = new ArrayList<>();
		candidates.add(path);

		if (lower.endsWith(".js")) {
			candidates.add(path.substring(0, path.length() - ".js".length()) + ".ts");
			candidates.add(path.substring(0, path.length() - ".js".length()) + ".tsx");
		} else if (lower.endsWith(".mjs")) {
			candidates.add(path.substring(0, path.length() - ".mjs".length()) + ".mts");
		} else if (lower.endsWith(".cjs")) {
			candidates.add(path.substring(0, path.length() - ".cjs".length()) + ".cts");
		} else if (!hasKnownExtension(lower)) {
			candidates.add(path + ".ts");
			candidates.add(path + ".tsx");
			candidates.add(path + ".mts");
			candidates.add(path + ".cts");
			candidates.add(path + "/index.ts");
			candidates.add(path + "/index.tsx");
			candidates.add(path + "/index.mts");
			candidates.add(path + "/index.cts");
		}

		return candidates;
	}

	private static boolean hasKnownExtension(String lower) {
		return lower.endsWith(".ts") || lower.endsWith(".tsx") || lower.endsWith(".mts") || lower.endsWith(".cts")
				|| lower.endsWith(".js") || lower.endsWith(".mjs") || lower.endsWith(".cjs");
	}

	/**
	 * Strips a leading "kubejs/<domain>_scripts/" or "<domain>_scripts/", so both project-relative
	 * and folder-relative names map to the same module path.
	 */
	private static String normalizeScriptPath(String scriptDomainName, String file) {
		String path = normalizeSeparators(file);
		String folder = scriptDomainName + "_scripts/";

		if (path.startsWith("kubejs/" + folder)) {
			path = path.substring(("kubejs/" + folder).length());
		} else if (path.startsWith(folder)) {
			path = path.substring(folder.length());
		}

		return normalizeModulePath(path);
	}

	/**
	 * Only leading "./" and "/" segments are removed; inner ".." segments stay.
	 */
	private static String normalizeModulePath(String path) {
		String out = normalizeSeparators(path);
		while (out.startsWith("./")) {
			out = out.substring(2);
		}
		while (out.startsWith("/")) {
			out = out.substring(1);
		}
		return out;
	}

	private static String normalizeSeparators(String path) {
		return path.replace('\\', '/');
	}

	private static String toModulePath(Path path) {
		return normalizeModulePath(path.toString());
	}

	/**
	 * Cuts at whichever of '?' or '#' comes first.
	 */
	private static String stripSpecifierSuffix(String specifier) {
		int end = specifier.length();
		int query = specifier.indexOf('?');
		int hash = specifier.indexOf('#');
		if (query >= 0) {
			end = Math.min(end, query);
		}
		if (hash >= 0) {
			end = Math.min(end, hash);
		}
		return normalizeSeparators(specifier.substring(0, end));
	}

	static String escapeJavaScript(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static ParsedModuleId parseModuleId(String id) {
		int colon = id.indexOf(':');
		// ":a" and "a:" are rejected. The first colon splits the id, so "ns:a:b" has path "a:b".
		if (colon <= 0 || colon == id.length() - 1) {
			throw new TypeScriptTranspileException("Invalid TypeScript module id '" + id + "'");
		}
		String namespace = id.substring(0, colon);
		String path = normalizeModulePath(id.substring(colon + 1));
		return new ParsedModuleId(namespace, path);
	}

	public record ModuleSource(String sourceName, String body) {
	}

	private record SourceKey(String domainName, String moduleId) {
	}

	private record ResolutionKey(String domainName, String namespace, String requestedPath) {
	}

	private record ParsedModuleId(String namespace, String path) {
		private boolean shared() {
			// An id counts as shared only when its namespace is exactly "shared".
			return SHARED_NAMESPACE.equals(namespace);
		}
	}
}
