/*
 * Lowers JavaScript source to a chosen syntax target by running a fixed sequence of passes inside
 * a single-use compilation session. Each intermediate text is reparsed through stage, which
 * records it as the debug artifact and drops source mapping once the text changes. Target failures
 * become empty output with diagnostics mapped back to the request's original.
 */
package com.weldaza.transpiler;

import com.weldaza.transpiler.internal.emit.Emission;
import com.weldaza.transpiler.internal.emit.EmitRequest;
import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.emit.ReadableJavaScriptPrinter;
import com.weldaza.transpiler.internal.emit.SyntaxTargetValidator;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.TargetFailure;
import com.weldaza.transpiler.internal.lowering.AsyncLowering;
import com.weldaza.transpiler.internal.lowering.ClassFieldsLowering;
import com.weldaza.transpiler.internal.lowering.Es5Lowering;
import com.weldaza.transpiler.internal.lowering.LoopDeclarationHoisting;
import com.weldaza.transpiler.internal.lowering.LoweringPass;
import com.weldaza.transpiler.internal.lowering.ObjectRestLowering;
import com.weldaza.transpiler.internal.lowering.RegularLowering;
import com.weldaza.transpiler.internal.lowering.ResourceManagementLowering;
import com.weldaza.transpiler.internal.source.CompilationArtifact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DefaultJavaScriptEmitter implements JavaScriptEmitter {
    @Override public TranspileResult emit(String name, String source, JavaScriptTarget target) {
        return emitConfigured(new EmitRequest(name, source, CompilationArtifact.original(source, 0),
                TranspileOptions.builder().target(target).build())).result;
    }
    public Emission emitConfigured(EmitRequest request) {
        // PRESERVE skips the session: the artifact text comes back unchanged, with no diagnostics
        // and no debug artifact.
        if (request.options.target() == JavaScriptTarget.PRESERVE)
            return new Emission(new TranspileResult(request.artifact.text(), Collections.emptyList()), request.artifact, null);
        Session session = new Session(request); TranspileResult result = session.execute();
        return new Emission(result, session.artifact, session.debug);
    }

    private static final class Session extends AbstractCompilation {
        final EmitRequest request; final JavaScriptTarget target; final TranspileOptions options; CompilationArtifact artifact; DebugArtifact debug;
        Session(EmitRequest request) { super(request.sourceName, request.artifact.text()); this.request = request; this.options = request.options; this.target = options.target(); this.artifact = request.artifact; }
        JsProgram stage(String text, String name) {
            // A pass that changed the text leaves an unmapped artifact, so later diagnostics refer
            // to the new text.
            if (!text.equals(artifact.text())) artifact = CompilationArtifact.unmapped(text);
            // The debug artifact is set only after the parse returns, so a failing parse leaves
            // the previous stage recorded.
            JsProgram program = JsProgram.parse(sourceName, text); debug = new DebugArtifact(text, name, MediaType.JS); return program;
        }
        String lower(LoweringPass pass, JsProgram program) {
            return pass.lower(program);
        }
        @Override protected TranspileResult compile() {
            try {
                // PARSED is entered here and TRANSFORMED before success is returned, because
                // execute moves only from TRANSFORMED to COMPLETED.
                JsProgram input = stage(source, "emitter-input"); transition(AbstractCompilation.State.CREATED, AbstractCompilation.State.PARSED);
                SyntaxTargetValidator validator = new SyntaxTargetValidator();
                validator.validateInput(input, target);
                input = stage(lower(new ResourceManagementLowering(), input), "resources");
                // ES5 output skips class-field lowering unless the program has private names; all
                // other targets run it.
                String fields = target == JavaScriptTarget.ES5 && !ClassFieldsLowering.hasPrivate(input.root()) ? input.source() : lower(new ClassFieldsLowering(options.functionNames()), input);
                JsProgram lowered = stage(fields, "class-fields");
                if (target == JavaScriptTarget.ES6 || target == JavaScriptTarget.ES5) lowered = stage(lower(new AsyncLowering(target == JavaScriptTarget.ES5), lowered), "async");
                if (target == JavaScriptTarget.ES6) lowered = stage(lower(new ObjectRestLowering(), lowered), "object-rest");
                // Targets other than ES5 and ES6 copy nodes unchanged, except that underscores are
                // stripped from numeric and bigint literals, so 1_000 prints as 1000.
                String result = target == JavaScriptTarget.ES5 ? lower(new Es5Lowering(options), lowered)
                        : target == JavaScriptTarget.ES6 ? lower(new RegularLowering(), lowered)
                        : new JavaScriptPrinter(lowered) {
                            @Override protected String render(JsNode node) {
                                if (!node.is("numericLiteral") && !node.is("bigintLiteral")) return super.render(node);
                                return text(node).replace("_", "");
                            }
                        }.print();
                transition(AbstractCompilation.State.PARSED, AbstractCompilation.State.TRANSFORMED);
                lowered = stage(result, "syntax-target");
                if (options.loopInitializer() == LoopInitializerMode.HOIST_DECLARATIONS) lowered = stage(lower(new LoopDeclarationHoisting(), lowered), "loop-declarations");
                validator.validate(lowered, target);
                if (options.format() != OutputFormat.COMPACT) artifact = new ReadableJavaScriptPrinter(lowered).printArtifact(artifact);
                // Validation runs again on the reparsed final text because readable formatting
                // rewrites the artifact after the previous check.
                validator.validate(JsProgram.parse(sourceName, artifact.text()), target);
                debug = new DebugArtifact(artifact.text(), "formatted-output", MediaType.JS); return new TranspileResult(artifact.text(), Collections.emptyList());
            } catch (TargetFailure failure) {
                // A failure carrying its own different text drops the mapping, so its diagnostics
                // point into that text before each one is mapped against the original.
                if (failure.source() != null && !failure.source().equals(artifact.text())) artifact = CompilationArtifact.unmapped(failure.source());
                List<Diagnostic> mapped = new ArrayList<>(); for (Diagnostic d : failure.diagnostics()) mapped.add(artifact.diagnostic(d, request.original));
                return new TranspileResult("", mapped);
            }
        }
    }
}
