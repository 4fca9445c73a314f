/*
 * Turns TypeScript or JavaScript source into JavaScript through a fresh Session per call, so the
 * transpiler's own fields stay unchanged during a run. The Session parses, analyzes the tree for
 * target, module and media-type rules while collecting runtime requirements, runs the passes in
 * list order, can lower to CommonJS, reparses the result as a check, emits, and then
 * post-processes the text and attaches a source map. The constructors choose between the built-in
 * pipeline, whose passes come from the options, and explicitly supplied passes. transpileDetailed
 * wraps the Session's result with its requirements, notices, debug artifact and source map.
 */
package com.weldaza.transpiler;

import com.weldaza.transpiler.internal.emit.Emission;
import com.weldaza.transpiler.internal.emit.EmitRequest;
import com.weldaza.transpiler.internal.emit.OutputText;
import com.weldaza.transpiler.internal.emit.SourceMapWriter;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.TargetFailure;
import com.weldaza.transpiler.internal.lowering.CommonJsLowering;
import com.weldaza.transpiler.internal.parser.ParsedNode;
import com.weldaza.transpiler.internal.parser.RecursiveDescentParser;
import com.weldaza.transpiler.internal.parser.SourceParser;
import com.weldaza.transpiler.internal.source.CompilationArtifact;
import com.weldaza.transpiler.internal.typescript.TypeOnlySyntax;
import com.weldaza.transpiler.syntax.SourceRange;
import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.Token;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Transpiler from TypeScript and JavaScript sources to JavaScript.
 *
 * <p>Each transpilation call keeps its per-run state in a private session. The transpiler
 * removes TypeScript-only erasable syntax and carries source locations through a
 * transformation context. Syntax with runtime meaning that cannot be erased is lowered by
 * the built-in pipeline, including enums, namespaces, accessors, decorators, classic JSX,
 * and the target policies represented by {@link JavaScriptTarget}.</p>
 */
public final class TypeScriptTranspiler implements Transpiler {
    /**
     * Order matters: every pass transforms the same context in list order, and compile stops after
     * the first pass that reports a diagnostic.
     */
    private final List<TransformationPass> passes;
    private final TranspileOptions options;
    private final JavaScriptEmitter emitter;
    /**
     * True only for the options constructor; when false, an invalid reparse of the transformed
     * text is tolerated and the ES6/ES5 target checks in analyze apply only if the emitter is the
     * default one.
     */
    private final boolean builtInPipeline;

    /** Creates a transpiler with the PRESERVE target and the built-in passes. */
    public TypeScriptTranspiler() { this(JavaScriptTarget.PRESERVE); }

    /** Creates a transpiler for {@code target} and the built-in passes. */
    public TypeScriptTranspiler(JavaScriptTarget target) { this(target, DecoratorMode.STANDARD); }

    /** Creates a transpiler for {@code target} with the given decorator mode. */
    public TypeScriptTranspiler(JavaScriptTarget target, DecoratorMode decorators) {
        // Delegates to the options constructor, so these constructors also get the built-in
        // pipeline.
        this(TranspileOptions.builder().target(target).decorators(decorators).build());
    }
    /** Creates a transpiler from complete options using the built-in pipeline. */
    public TypeScriptTranspiler(TranspileOptions options) {
        this.options = Objects.requireNonNull(options);
        this.builtInPipeline = true;
        List<TransformationPass> defaults = new ArrayList<>();
        // JSX lowering is placed before type erasure and is added only in CLASSIC mode; in other
        // JSX modes the JSX nodes are left to later stages.
        if (options.jsx().mode() == JsxMode.CLASSIC)
            defaults.add(new JsxLoweringPass(options.jsx().factory(), options.jsx().fragment()));
        defaults.add(new TypeErasurePass());
        defaults.add(new EnumLoweringPass());
        defaults.add(new NamespaceLoweringPass());
        defaults.add(new AutoAccessorLoweringPass());
        // This pass receives the context through configure in compile before any pass transforms,
        // so its position in the list does not limit that setup.
        defaults.add(new DecoratorLoweringPass(options.decorators()));
        this.passes = Collections.unmodifiableList(defaults);
        this.emitter = new DefaultJavaScriptEmitter();
    }

    /** Creates a PRESERVE-target transpiler with explicitly ordered transformation passes. */
    public TypeScriptTranspiler(List<TransformationPass> passes) { this(JavaScriptTarget.PRESERVE, passes); }

    /** Creates a transpiler with explicitly ordered passes. */
    public TypeScriptTranspiler(JavaScriptTarget target, List<TransformationPass> passes) {
        this(target, passes, new DefaultJavaScriptEmitter());
    }

    /** Creates a transpiler with explicitly ordered passes and the given emitter. */
    public TypeScriptTranspiler(JavaScriptTarget target, List<TransformationPass> passes, JavaScriptEmitter emitter) {
        // Only the target is set here; every other option keeps the builder's default.
        this.options = TranspileOptions.builder().target(target).build();
        this.builtInPipeline = false;
        // The list is copied before checking, so later changes to the caller's list have no
        // effect, and a null pass fails construction with NullPointerException.
        ArrayList<TransformationPass> copy = new ArrayList<>(passes);
        for (TransformationPass pass : copy) Objects.requireNonNull(pass);
        this.passes = Collections.unmodifiableList(copy);
        this.emitter = Objects.requireNonNull(emitter);
    }

    /**
     * Unlike the public explicit-pass constructors, this one keeps full options but does not
     * null-check the individual passes.
     */
    TypeScriptTranspiler(TranspileOptions options, List<TransformationPass> passes) {
        this.options = Objects.requireNonNull(options);
        this.builtInPipeline = false;
        this.passes = Collections.unmodifiableList(new ArrayList<>(passes));
        this.emitter = new DefaultJavaScriptEmitter();
    }

    public JavaScriptTarget target() { return options.target(); }

    /** Returns the immutable options in this transpiler. */
    public TranspileOptions options() { return options; }

    @Override
    public TranspileResult transpile(String sourceName, String source) {
        // Runs the detailed path and keeps only the result, dropping requirements, notices and the
        // source map.
        return transpileDetailed(sourceName, source).result();
    }

    /** Returns a per-run result and report containing kind, requirements, and stage diagnostics. */
    public TranspileReport transpileDetailed(String sourceName, String source) {
        // Each call gets its own Session, so requirements, notices and the debug artifact never
        // leak between runs.
        Session session = new Session(sourceName, source);
        TranspileResult result = session.execute();
        // The debug artifact is returned only for a failed run in LAST_VALID_STAGE mode; otherwise
        // it is null even though the session built one.
        return new TranspileReport(result,
                options.jsx().mode() == JsxMode.PRESERVE ? OutputKind.JSX : OutputKind.JAVASCRIPT,
                options, new ArrayList<>(session.requirements), session.notices,
                !result.successful() && options.debugArtifact() == DebugArtifactMode.LAST_VALID_STAGE
                        ? session.debug : null,
                session.sourceMap, session.sourceMapComplete);
    }

    /** Mutable state used by exactly one transpilation operation. */
    private final class Session extends AbstractCompilation {
        /**
         * Kept in insertion order, so requirements are reported and checked against host
         * capabilities in the order the walk found them.
         */
        final Set<RuntimeRequirement> requirements = new LinkedHashSet<>();
        final List<String> notices = new ArrayList<>();
        DebugArtifact debug;
        String sourceMap; boolean sourceMapComplete;
        /**
         * original keeps any leading byte order mark; it is the text that diagnostics and source
         * maps are mapped back to.
         */
        final String original; CompilationArtifact artifact;
        Session(String name, String source) {
            // A leading U+FEFF is stripped before parsing, so the parsed offsets exclude it; a
            // null source is handed on unchanged.
            super(name, source != null && source.startsWith("\uFEFF") ? source.substring(1) : source);
            this.original = source;
        }
        /**
         * AUTO maps to TYPESCRIPT rather than TS, while MTS, CTS and any other unlisted media
         * types fall through to TS.
         */
        SourceParser.Language language() {
            switch (options.mediaType()) {
                case JS: return SourceParser.Language.JAVASCRIPT;
                case JSX: return SourceParser.Language.JSX;
                case TSX: return SourceParser.Language.TSX;
                case AUTO: return SourceParser.Language.TYPESCRIPT;
                default: return SourceParser.Language.TS;
            }
        }
        @Override protected TranspileResult compile() {
        // COLLECT lets the parser gather up to maxDiagnostics errors; any other diagnostic mode
        // stops it after one.
        SourceParser.Result parsed = new RecursiveDescentParser().parse(sourceName, source, language(),
                options.diagnostics() == DiagnosticMode.COLLECT ? options.maxDiagnostics() : 1);
        // A parse failure returns before the state transition and before any debug artifact
        // exists, so the report's debug artifact stays null.
        if (!parsed.successful()) return new TranspileResult("", parsed.diagnostics());
        transition(State.CREATED, State.PARSED);
        MediaType inputMedia = options.mediaType();
        // AUTO picks TSX for .tsx or .jsx names and TS otherwise; here this only labels the debug
        // artifact. A null sourceName never gets here: AbstractCompilation rejects it.
        if (inputMedia == MediaType.AUTO) {
            // For example "App.JSX" lowercases to "app.jsx" and is labelled TSX, while "util.mts"
            // falls to TS.
            String name = sourceName.toLowerCase(Locale.ROOT);
            inputMedia = name.endsWith(".tsx") || name.endsWith(".jsx") ? MediaType.TSX : MediaType.TS;
        }
        debug = new DebugArtifact(source, "parsed-input", inputMedia);
        TransformationContext context = new TransformationContext(sourceName, source, parsed.program(), target());
        context.options(options);
        analyze(context);
        // Analysis errors stop the run before any pass changes the tree.
        if (!context.diagnostics().isEmpty()) return errors(context.diagnostics());
        for (TransformationPass pass : passes) {
            if (pass instanceof DecoratorLoweringPass) ((DecoratorLoweringPass) pass).configure(context);
        }
        for (TransformationPass pass : passes) {
            pass.transform(context);
            // Diagnostics from a pass end the run immediately, so later passes never see a tree
            // that an earlier pass failed on.
            if (!context.diagnostics().isEmpty()) return errors(context.diagnostics());
        }
        transition(State.PARSED, State.TRANSFORMED);
        // The artifact built from the context carries the mapping from transformed text back to
        // the original source.
        artifact = context.artifact(original);
        String transformed = artifact.text();
        if (options.module() == ModuleKind.COMMONJS) {
            try {
                String converted = new CommonJsLowering().lower(JsProgram.parse(sourceName, transformed));
                // When CommonJS lowering changes the text, the mapped artifact is replaced by an
                // unmapped one because its positions no longer match.
                if (!converted.equals(transformed)) artifact = CompilationArtifact.unmapped(converted);
                transformed = converted;
            } catch (TargetFailure failure) {
                List<Diagnostic> mapped = new ArrayList<>();
                // CommonJS failures are translated through the pre-lowering artifact so they point
                // at original source positions.
                for (Diagnostic d : failure.diagnostics()) mapped.add(artifact.diagnostic(d, original));
                return errors(mapped);
            }
        }
        // The transformed text is reparsed as plain JavaScript, or as JSX when JSX is preserved,
        // to confirm the passes produced valid output.
        SourceParser.Result valid = new RecursiveDescentParser().parse(sourceName, transformed,
                options.jsx().mode() == JsxMode.PRESERVE ? SourceParser.Language.JSX : SourceParser.Language.JAVASCRIPT);
        // Only the built-in pipeline turns an invalid reparse into errors; with custom passes the
        // text still goes to the emitter.
        if (!valid.successful() && builtInPipeline) {
            List<Diagnostic> mapped = new ArrayList<>();
            for (Diagnostic d : valid.diagnostics()) mapped.add(artifact.diagnostic(d, original));
            return errors(mapped);
        }
        // The debug artifact advances only when the reparse succeeds, so it always names the last
        // stage known to parse.
        if (valid.successful()) debug = new DebugArtifact(transformed, "typescript-erased",
                options.jsx().mode() == JsxMode.PRESERVE ? MediaType.JSX : MediaType.JS);
        TranspileResult emitted;
        // The default emitter receives the artifact and full options and returns an updated
        // artifact; any other emitter sees only text and target.
        if (emitter instanceof DefaultJavaScriptEmitter) {
            Emission emission = ((DefaultJavaScriptEmitter) emitter).emitConfigured(
                    new EmitRequest(sourceName, original, artifact, options));
            emitted = emission.result;
            artifact = emission.artifact;
            if (emission.debug != null) debug = emission.debug;
        } else {
            emitted = emitter.emit(sourceName, transformed, target());
        }
        if (!emitted.successful()) return emitted;
        // Results from a custom emitter are returned as is, with no comment or format handling and
        // no source map.
        if (!(emitter instanceof DefaultJavaScriptEmitter)) return emitted;
        try {
            String output = emitted.javaScript();
            // Text post-processing runs only when comments are not ALL, the format is not AUTO, or
            // JSX is preserved.
            if (options.comments() != CommentMode.ALL || options.format() != OutputFormat.AUTO
                    || options.jsx().mode() == JsxMode.PRESERVE) {
                artifact = OutputText.applyArtifact(sourceName, artifact, options);
                output = artifact.text();
            }
            // If the final text differs from the artifact's text, the mapping is dropped so the
            // source map cannot describe positions that no longer exist.
            if (!output.equals(artifact.text())) artifact = CompilationArtifact.unmapped(output);
            if (options.sourceMap() != SourceMapMode.NONE) {
                sourceMap = SourceMapWriter.write(sourceName, original, options.sourceMapFile(), artifact);
                sourceMapComplete = artifact.complete();
                if (!sourceMapComplete) notices.add("SOURCE_MAP_INCOMPLETE: transformed stages without explicit "
                        + "provenance are unmapped; generated positions are not original source positions.");
                if (options.sourceMap() == SourceMapMode.INLINE) {
                    // Inline mode appends the map as a base64 data URL of its UTF-8 JSON after a
                    // newline.
                    output += "\n//# sourceMappingURL=data:application/json;charset=utf-8;base64,"
                            + Base64.getEncoder().encodeToString(sourceMap.getBytes(StandardCharsets.UTF_8)) + "\n";
                } else if (options.sourceMappingUrl() != null) {
                    // Without inline mode or an explicit URL, no comment is added and the map is
                    // available only through the report.
                    output += "\n//# sourceMappingURL=" + options.sourceMappingUrl() + "\n";
                }
            }
            return new TranspileResult(output, Collections.emptyList());
        } catch (TargetFailure failure) {
            return errors(failure.diagnostics());
        }
        }
        TranspileResult errors(List<Diagnostic> diagnostics) {
            // The error list is cut to one entry in FIRST_ERROR mode, else to maxDiagnostics; for
            // example five diagnostics with a maximum of three keep the first three.
            int count = options.diagnostics() == DiagnosticMode.FIRST_ERROR ? 1 : options.maxDiagnostics();
            return new TranspileResult("", diagnostics.subList(0, Math.min(count, diagnostics.size())));
        }
        /**
         * functions is the count of enclosing function-like nodes, passed by value down the
         * recursion; an await is an error only at count zero, so one inside an arrow function
         * (count one) is accepted.
         */
        void checkModuleAwait(TransformationContext context, SyntaxNode n, int functions) {
            boolean function = Arrays.asList("functionDeclaration", "functionExpression", "arrowFunction",
                    "methodDeclaration", "constructorDeclaration", "functionBody").contains(n.kind());
            if (function) functions++;
            if (functions == 0 && n instanceof ParsedNode && (((ParsedNode) n).attribute("await").equals("true")
                    || ((ParsedNode) n).attribute("operator").equals("await")))
                context.error(n.range(), "JS_MODULE", "COMMONJS does not support top-level await");
            for (SyntaxNode child : n.children()) checkModuleAwait(context, child, functions);
        }

        /**
         * Detects a for-of loop by looking for a non-trivia "of" token lying between the loop's
         * first and second children.
         */
        boolean iterationProtocol(TransformationContext context, SyntaxNode node) {
            if (node.kind().equals("forStatement") && node.children().size() >= 2) {
                int start = node.children().get(0).range().end();
                int end = node.children().get(1).range().start();
                for (Token token : context.tokens()) {
                    if (token.range().start() >= start && token.range().end() <= end
                            && !token.trivia() && token.text().equals("of")) return true;
                }
            }
            return false;
        }

        void analyze(TransformationContext context) {
        // This notice is added only for the LOOSE and ES5 combination.
        if (options.lexicalMode() == LexicalMode.LOOSE && target() == JavaScriptTarget.ES5)
            notices.add("LOOSE lexical mode omits temporal dead zone and const assignment checks.");
        if (options.module() == ModuleKind.COMMONJS) checkModuleAwait(context, context.program(), 0);
        context.program().walk(n -> {
            // The callback returns false once the diagnostic limit is reached, and the same limit
            // rule as errors applies: one in FIRST_ERROR mode, otherwise maxDiagnostics.
            if (context.diagnostics().size() >= (options.diagnostics() == DiagnosticMode.FIRST_ERROR
                    ? 1 : options.maxDiagnostics())) return false;
            String k = n.kind();
            // Type-only declarations get none of the checks below and cannot add requirements.
            if (TypeOnlySyntax.DECLARATIONS.contains(k)) return false;
            if (options.mediaType() == MediaType.MTS || options.mediaType() == MediaType.CTS) {
                // The node's source slice is checked for a leading "<" to tell the angle-bracket
                // form from an as assertion.
                if (k.equals("typeAssertion") && context.slice(n).startsWith("<"))
                    context.error(n.range(), "TS_MEDIA", "MTS/CTS require as assertions instead of angle-bracket assertions");
                if (k.equals("arrowFunction")) for (SyntaxNode c : n.children())
                    if (c.kind().equals("typeParameters") && c.children().size() == 1) {
                        boolean comma = false;
                        for (Token t : context.tokens()) if (c.range().contains(t.range()) && t.text().equals(",")) comma = true;
                        if (!comma) context.error(c.range(), "TS_MEDIA", "MTS/CTS single generic arrow parameter requires a trailing comma or constraint");
                    }
            }
            if (options.module() == ModuleKind.COMMONJS && (k.equals("importExpression")
                    || k.equals("importMetaExpression")))
                context.error(n.range(), "JS_MODULE", "COMMONJS does not support " + k);
            // Target representability checks run only for the built-in pipeline or the default
            // emitter; custom setups skip them.
            if ((builtInPipeline || emitter instanceof DefaultJavaScriptEmitter) && target() == JavaScriptTarget.ES6 && (k.equals("bigintLiteral") || k.equals("importExpression")
                    || k.equals("importMetaExpression")))
                context.error(n.range(), "JS_TARGET", "ES6 cannot represent " + k);
            if ((builtInPipeline || emitter instanceof DefaultJavaScriptEmitter) && target() == JavaScriptTarget.ES5
                    && options.module() == ModuleKind.PRESERVE
                    && (k.equals("importExpression") || k.equals("importMetaExpression")))
                context.error(n.range(), "JS_TARGET", "ES5 scripts cannot contain ES modules");
            // Under REJECT a BigInt literal is an error; otherwise it becomes a requirement with
            // no fallback, which the capability check below can still reject.
            if (k.equals("bigintLiteral")) {
                if (options.bigInt() == BigIntMode.REJECT)
                    context.error(n.range(), "JS_BIGINT", "BigInt is rejected by the selected host policy");
                else requirements.add(new RuntimeRequirement("BigInt", false));
            }
            if (k.equals("jsxElement") && options.jsx().mode() == JsxMode.REJECT)
                context.error(n.range(), "JSX_REJECTED", "JSX is rejected by the selected output policy");
            if (options.module() == ModuleKind.SCRIPT && (k.equals("importDeclaration") || k.equals("exportDeclaration")
                    || k.equals("importEqualsDeclaration") || k.equals("exportAssignment")))
                context.error(n.range(), "JS_MODULE", "SCRIPT output does not accept module declarations");
            if (n instanceof ParsedNode) {
                ParsedNode p = (ParsedNode) n;
                // Async code targeting ES5 or ES6 needs a host Promise, recorded without a
                // fallback.
                if (p.attribute("async").equals("true") && (target() == JavaScriptTarget.ES5
                        || target() == JavaScriptTarget.ES6)) requirements.add(new RuntimeRequirement("Promise", false));
                // A using declaration needs Symbol.dispose, or Symbol.asyncDispose when the node
                // also has await set to true.
                if (p.attribute("using").equals("true") && target() != JavaScriptTarget.PRESERVE)
                    requirements.add(new RuntimeRequirement(p.attribute("await").equals("true")
                            ? "Symbol.asyncDispose" : "Symbol.dispose", false));
            }
            // ES5 constructs that iterate are recorded with a fallback, so the capability check
            // never rejects them.
            if (target() == JavaScriptTarget.ES5 && (k.equals("arrayBinding") || k.equals("spreadElement")
                    || iterationProtocol(context, n) || k.equals("yieldExpression")))
                requirements.add(new RuntimeRequirement("Symbol.iterator", true));
            if (target() == JavaScriptTarget.ES5 && (k.equals("classDeclaration") || k.equals("classExpression"))
                    && n instanceof ParsedNode && ((ParsedNode) n).attribute("derived").equals("true"))
                requirements.add(new RuntimeRequirement("Reflect.construct", true));
            if (k.equals("decorator") && options.decorators() == DecoratorMode.STANDARD)
                requirements.add(new RuntimeRequirement("Symbol.metadata", true));
            if (k.equals("privateIdentifier") && target() != JavaScriptTarget.PRESERVE)
                requirements.add(new RuntimeRequirement("WeakMap", false));
            if (options.mediaType() == MediaType.MTS && (k.equals("exportAssignment") || k.equals("importEqualsDeclaration")))
                context.error(n.range(), "TS_MEDIA", "MTS does not accept CommonJS TypeScript declarations");
            if (options.mediaType() == MediaType.CTS && k.equals("importMetaExpression"))
                context.error(n.range(), "TS_MEDIA", "CTS does not accept import.meta");
            return true;
        });
        // After the walk, only requirements without a fallback are compared with the declared
        // capabilities; for example an async function on ES5 with no declared "Promise" yields a
        // JS_RUNTIME error reported at offset 0, since a requirement keeps no node range.
        if (options.runtimeCapabilities().isPresent()) for (RuntimeRequirement requirement : requirements)
            if (!requirement.hasFallback() && !options.runtimeCapabilities().get()
                    .contains(requirement.capability()))
                context.error(SourceRange.at(0), "JS_RUNTIME", "Declared host capabilities do not "
                        + "include " + requirement.capability());
        }
    }
}
