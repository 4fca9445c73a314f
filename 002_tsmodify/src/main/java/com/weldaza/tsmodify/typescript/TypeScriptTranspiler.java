/*
 * Turns TypeScript source into JavaScript for a KubeJS Rhino runtime. Names without a `.ts`,
 * `.tsx`, `.mts` or `.cts` ending, and declaration files, pass through unchanged. Otherwise the
 * source is run through an optional automatic-semicolon guard and a first compile that keeps the
 * language target. Post-processing steps then run in a fixed order, each switched on by a config
 * flag, followed by an optional second compile to a lower target and Rhino-specific lowering. If
 * the first compile throws and the config allows it, `legacyTranspile` rewrites the original
 * source instead. Every failing stage is reported through `TypeScriptErrorReporter` with the
 * stage's label.
 */
package com.weldaza.tsmodify.typescript;

import com.weldaza.transpiler.CommentMode;
import com.weldaza.transpiler.JavaScriptTarget;
import com.weldaza.transpiler.LexicalMode;
import com.weldaza.transpiler.MediaType;
import com.weldaza.transpiler.ModuleKind;
import com.weldaza.transpiler.OutputFormat;
import com.weldaza.transpiler.OutputPreset;
import com.weldaza.transpiler.SourceMapMode;
import com.weldaza.transpiler.TranspileOptions;
import com.weldaza.transpiler.TranspileReport;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptAutomaticSemicolonGuard;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptCommonJsModuleTransformer;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptDeclarationStripper;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptEnumTransformer;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptFileScopeIsolator;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptRhinoCallbackAdapter;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptSyntaxStripper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TypeScriptTranspiler {
	/**
	 * Group 1 is the keyword prefix (`from`, `import(`, `require(` or `import `), groups 2 and 4
	 * are the quote characters and group 3 is the specifier, which cannot contain a quote.
	 */
	private static final Pattern MODULE_SPECIFIER_PATTERN = Pattern.compile("(\\bfrom\\s*|\\bimport\\s*\\(\\s*|\\brequire\\s*\\(\\s*|\\bimport\\s+)([\"'])([^\"']+)([\"'])");

	private TypeScriptTranspiler() {
	}

	/**
	 * Line-oriented entry point using the KUBEJS config. A non-TypeScript name gets back the very
	 * list it passed in. Output is split with limit -1 so that a trailing newline yields a final
	 * empty line instead of being dropped.
	 */
	public static List<String> transpile(String fileName, List<String> sourceLines) {
		if (!isTranspilableTypeScriptFile(fileName)) {
			return sourceLines;
		}

		String source = String.join("\n", sourceLines);
		TypeScriptSourceTranspileResult result = transpileSource(fileName, source, TypeScriptTranspileConfig.KUBEJS);
		// Line endings are normalized before splitting, so `\r\n` in compiler output does not
		// leave a stray `\r` on each line; `Arrays.asList` gives a fixed-size list.
		return Arrays.asList(normalizeLineEndings(result.code()).split("\n", -1));
	}

	public static TypeScriptSourceTranspileResult transpileSource(
		String fileName,
		String source,
		TypeScriptTranspileConfig config
	) {
		return transpileSource(fileName, source, config, false);
	}

	/**
	 * When `moduleBody` is true, the code is rewritten by the CommonJS transformer and the second
	 * compile treats it as a script.
	 */
	private static TypeScriptSourceTranspileResult transpileSource(
		String fileName,
		String source,
		TypeScriptTranspileConfig config,
		boolean moduleBody
	) {
		// Returns the input with no source map and the legacy flag false.
		if (!isTranspilableTypeScriptFile(fileName)) {
			return new TypeScriptSourceTranspileResult(source, null, false);
		}

		String prepared;
		try {
			prepared = config.guardAutomaticSemicolonHazards()
				? TypeScriptAutomaticSemicolonGuard.guard(source)
				: source;
		} catch (Throwable failure) {
			throw TypeScriptErrorReporter.transpileFailure(
				fileName,
				source,
				"TypeScript pre-processing",
				failure
			);
		}

		final TranspileReport report;
		try {
			// The first compile uses target PRESERVE, so it only removes TypeScript syntax;
			// lowering to an older language level is left to the second compile at
			// `transformTarget`.
			report = TranslanguageCompiler.compile(
				fileName,
				prepared,
				options(fileName, config)
					.target(JavaScriptTarget.PRESERVE)
					.mediaType(mediaTypeFor(fileName))
					.module(config.moduleKind())
					.sourceMap(config.sourceMap())
					.build()
			);
		} catch (Throwable failure) {
			// The fallback is fed the original `source`, not the guarded `prepared` text, and
			// yields no source map; the `true` marks the result as produced by the legacy path.
			if (config.legacyFallback()) {
				try {
					return new TypeScriptSourceTranspileResult(
						legacyTranspile(fileName, source, config),
						null,
						true
					);
				} catch (Throwable fallbackFailure) {
					// Attaching the compiler failure as suppressed keeps both errors in the single
					// reported exception.
					fallbackFailure.addSuppressed(failure);
					throw TypeScriptErrorReporter.transpileFailure(
						fileName,
						source,
						"legacy fallback",
						fallbackFailure
					);
				}
			}
			throw TypeScriptErrorReporter.transpileFailure(
				fileName,
				source,
				"Translanguage transpilation",
				failure
			);
		}

		try {
			String code = report.result().javaScript();
			if (config.rewriteTypeScriptModuleSpecifiers()) {
				code = rewriteTypeScriptModuleSpecifiers(code);
			}
			// Imports are stripped before isolation and exports after it, so isolation sits
			// between the two strip steps and still sees the export statements.
			if (config.stripStaticModuleSyntax()) {
				code = TypeScriptDeclarationStripper.stripImportStatements(code);
			}
			if (config.isolateTopLevelNames()) {
				code = TypeScriptFileScopeIsolator.isolate(fileName, code);
			}
			if (config.stripStaticModuleSyntax()) {
				code = TypeScriptDeclarationStripper.stripExportStatements(code);
			}
			if (moduleBody) {
				code = TypeScriptCommonJsModuleTransformer.transform(code);
			}
			// The second compile reads plain JavaScript. Module kind becomes SCRIPT when the code
			// was turned into a module body or had its static module syntax stripped; otherwise
			// the configured kind is kept.
			if (config.transformTarget() != null) {
				code = TranslanguageCompiler.compile(
					fileName,
					code,
					options(fileName, config)
						.target(config.transformTarget())
						.mediaType(MediaType.JS)
						.module(moduleBody || config.stripStaticModuleSyntax() ? ModuleKind.SCRIPT : config.moduleKind())
						.build()
				).result().javaScript();
			}
			// Runs after the second compile, so reserved-name quoting and callback adaptation
			// apply to the final code.
			if (config.lowerRuntimeSyntax()) {
				code = TypeScriptSyntaxStripper.quoteReservedPropertyNames(code);
				code = TypeScriptRhinoCallbackAdapter.adapt(fileName, code);
			}
			// Only the first compile's map is returned, and only in EXTERNAL mode, so it maps that
			// compile's output and not the later rewrites.
			String sourceMap = config.sourceMap() == SourceMapMode.EXTERNAL
				? report.sourceMap().orElse(null)
				: null;
			return new TypeScriptSourceTranspileResult(code, sourceMap, false, config.transformTarget() != null);
		} catch (Throwable failure) {
			throw TypeScriptErrorReporter.transpileFailure(
				fileName,
				source,
				"TypeScript post-processing",
				failure
			);
		}
	}

	/**
	 * Compiles with the module config (imports and exports kept, no isolation) and `moduleBody`
	 * true.
	 */
	public static TypeScriptSourceTranspileResult transpileKubeJsModuleBody(String fileName, String source) {
		return transpileSource(fileName, source, kubeJsModuleConfig(), true);
	}

	/**
	 * Shared option builder; callers add target, media type and module kind. The source map file
	 * name uses forward slashes, e.g. `scripts\a.ts` becomes `scripts/a.js`.
	 */
	private static TranspileOptions.Builder options(String fileName, TypeScriptTranspileConfig config) {
		TranspileOptions.Builder options = TranspileOptions.builder()
			.decorators(config.decorators())
			.comments(config.keepComments() ? CommentMode.ALL : CommentMode.NONE)
			.format(OutputFormat.READABLE)
			.sourceMapFile(outputFileName(fileName).replace('\\', '/'));
		if (config.lowerRuntimeSyntax()) {
			options.preset(OutputPreset.KUBEJS_RHINO_2001_2_3_BUILD_6)
				.lexicalMode(LexicalMode.LOOSE);
		}
		return options;
	}

	public static TypeScriptTranspileConfig kubeJsModuleConfig() {
		return TypeScriptTranspileConfig.KUBEJS.toBuilder()
			.stripStaticModuleSyntax(false)
			.isolateTopLevelNames(false)
			.build();
	}

	/**
	 * The check ignores case. `types.d.ts` ends in `.ts` but is rejected as a declaration file.
	 */
	public static boolean isTranspilableTypeScriptFile(String fileName) {
		String lower = lowerFileName(fileName);
		return (lower.endsWith(".ts") || lower.endsWith(".tsx") || lower.endsWith(".mts") || lower.endsWith(".cts"))
			&& !isTypeScriptDeclarationFile(fileName);
	}

	public static boolean isTypeScriptDeclarationFile(String fileName) {
		String lower = lowerFileName(fileName);
		return lower.endsWith(".d.ts") || lower.endsWith(".d.mts") || lower.endsWith(".d.cts");
	}
	
	/**
	 * Only the extension is replaced and the base name keeps its case, e.g. `App.TSX` becomes
	 * `App.js`. Other names are returned as given.
	 */
	public static String outputFileName(String fileName) {
		String lower = lowerFileName(fileName);
		if (lower.endsWith(".mts")) {
			return fileName.substring(0, fileName.length() - ".mts".length()) + ".mjs";
		}
		if (lower.endsWith(".cts")) {
			return fileName.substring(0, fileName.length() - ".cts".length()) + ".cjs";
		}
		if (lower.endsWith(".tsx")) {
			return fileName.substring(0, fileName.length() - ".tsx".length()) + ".js";
		}
		if (lower.endsWith(".ts")) {
			return fileName.substring(0, fileName.length() - ".ts".length()) + ".js";
		}
		return fileName;
	}

	/**
	 * Regex-based path used only when the first compile fails: imports, type-only declarations and
	 * enums are handled first, then isolation, exports and remaining syntax.
	 */
	private static String legacyTranspile(String fileName, String source, TypeScriptTranspileConfig config) {
		String transformed = TypeScriptDeclarationStripper.stripImportStatements(source);
		transformed = TypeScriptDeclarationStripper.removeTypeOnlyDeclarations(transformed);
		transformed = TypeScriptEnumTransformer.transformEnums(transformed);
		// As in transpileSource, exports are stripped only after isolation, so the isolator still
		// sees the export statements.
		if (config.isolateTopLevelNames()) {
			transformed = TypeScriptFileScopeIsolator.isolate(fileName, transformed);
		}
		transformed = TypeScriptDeclarationStripper.stripExportStatements(transformed);
		transformed = TypeScriptSyntaxStripper.strip(transformed);
		if (config.rewriteTypeScriptModuleSpecifiers()) {
			transformed = rewriteTypeScriptModuleSpecifiers(transformed);
		}
		return transformed;
	}

	/**
	 * Anything not ending in `.tsx`, `.mts` or `.cts` is compiled as TS.
	 */
	private static MediaType mediaTypeFor(String fileName) {
		String lower = lowerFileName(fileName);
		if (lower.endsWith(".tsx")) {
			return MediaType.TSX;
		}
		if (lower.endsWith(".mts")) {
			return MediaType.MTS;
		}
		if (lower.endsWith(".cts")) {
			return MediaType.CTS;
		}
		return MediaType.TS;
	}

	/**
	 * Unchanged matches are skipped without appending anything, so the text up to the next
	 * replacement, or `appendTail`, copies them verbatim. `quoteReplacement` stops `$` or `\` in a
	 * specifier from being read as group references. Example: `from "./util.ts"` becomes `from
	 * "./util.js"`.
	 */
	private static String rewriteTypeScriptModuleSpecifiers(String source) {
		Matcher matcher = MODULE_SPECIFIER_PATTERN.matcher(source);
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			String rewritten = rewriteModuleSpecifier(matcher.group(3));
			if (rewritten.equals(matcher.group(3))) {
				continue;
			}
			matcher.appendReplacement(out, Matcher.quoteReplacement(
				matcher.group(1) + matcher.group(2) + rewritten + matcher.group(4)
			));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	/**
	 * Bare package specifiers such as `lodash` are left alone; only paths starting with `.` or `/`
	 * are rewritten.
	 */
	private static String rewriteModuleSpecifier(String specifier) {
		if (!specifier.startsWith(".") && !specifier.startsWith("/")) {
			return specifier;
		}

		// The suffix starts at the earliest `?` or `#`, e.g. `./a.ts?raw#x` splits into path
		// `./a.ts` and suffix `?raw#x`, giving `./a.js?raw#x`.
		int suffixStart = specifier.length();
		int query = specifier.indexOf('?');
		int hash = specifier.indexOf('#');
		if (query >= 0) {
			suffixStart = Math.min(suffixStart, query);
		}
		if (hash >= 0) {
			suffixStart = Math.min(suffixStart, hash);
		}

		String path = specifier.substring(0, suffixStart);
		String suffix = specifier.substring(suffixStart);
		String lower = path.toLowerCase(Locale.ROOT);

		// Imports of declaration files keep their extension.
		if (lower.endsWith(".d.ts") || lower.endsWith(".d.mts") || lower.endsWith(".d.cts")) {
			return specifier;
		}
		if (lower.endsWith(".mts")) {
			return path.substring(0, path.length() - ".mts".length()) + ".mjs" + suffix;
		}
		if (lower.endsWith(".cts")) {
			return path.substring(0, path.length() - ".cts".length()) + ".cjs" + suffix;
		}
		if (lower.endsWith(".tsx")) {
			return path.substring(0, path.length() - ".tsx".length()) + ".js" + suffix;
		}
		if (lower.endsWith(".ts")) {
			return path.substring(0, path.length() - ".ts".length()) + ".js" + suffix;
		}

		return specifier;
	}

	private static String lowerFileName(String fileName) {
		return fileName.toLowerCase(Locale.ROOT);
	}
	
	/**
	 * `\r\n` must be replaced first; otherwise each `\r\n` would become two newlines.
	 */
	private static String normalizeLineEndings(String source) {
		return source.replace("\r\n", "\n").replace('\r', '\n');
	}
}
