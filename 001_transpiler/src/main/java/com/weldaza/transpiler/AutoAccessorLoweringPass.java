/*
 * Rewrites class properties marked as auto-accessors into a private backing field plus a getter
 * and setter pair. The program is left untouched unless the tree holds an accessorModifier node.
 * Otherwise the current program is rendered to text, reparsed, and reprinted by a printer that
 * handles only auto-accessor property declarations and passes every other node to the scoped
 * printer. Parse diagnostics and printer failures are reported through the context instead of
 * propagating.
 */
package com.weldaza.transpiler;

import com.weldaza.transpiler.internal.emit.ScopedJavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.TargetFailure;
import com.weldaza.transpiler.internal.parser.RecursiveDescentParser;
import com.weldaza.transpiler.internal.parser.SourceParser;

public final class AutoAccessorLoweringPass implements TransformationPass {
    @Override
    public void transform(TransformationContext context) {
        boolean[] found = {false};
        context.program().walk(n -> {
            if (n.kind().equals("accessorModifier")) found[0] = true;
            return true;
        });
        if (!found[0]) return;
        // Reparsing the rendered text gives the printer nodes and tokens that match the current
        // program rather than the original source.
        String source = context.render();
        SourceParser.Result parsed = new RecursiveDescentParser().parse(context.sourceName(), source, context.inputLanguage());
        if (!parsed.successful()) {
            context.reportDiagnostics(parsed.diagnostics());
            return;
        }
        JsProgram program = new JsProgram(context.sourceName(), source, JsNode.from(parsed.program()), parsed.program().tokens());
        try {
            context.rewrite(new Printer(program).print());
        } catch (TargetFailure failure) {
            context.reportDiagnostics(failure.diagnostics());
        }
    }

    private static final class Printer extends ScopedJavaScriptPrinter {
        Printer(JsProgram program) { super(program); }

        @Override
        protected String render(JsNode n) {
            if (!n.is("propertyDeclaration") || !n.attribute("autoAccessor").equals("true")) return super.render(n);
            for (JsNode c : n.children()) if (c.is("decorator")) program.fail(n, "Decorated auto-accessors require the accessor decorator protocol, which is not supported");
            JsNode key = null, initializer = null;
            for (JsNode c : n.children()) {
                if (c.is("accessorModifier") || c.is("typeModifier") || c.is("typeAnnotation")) continue;
                if (key == null) key = c;
                else initializer = c;
            }
            String backing = "#" + scopes.fresh("accessor");
            // A computed key is evaluated once: the getter's key stores the expression in a
            // temporary and the setter's key reads it back. This relies on the getter being
            // emitted before the setter.
            String getter = render(key), setter = getter;
            if (key.is("computedName")) {
                String cache = temporary();
                getter = "[" + cache + "=" + render(key.child(0)) + "]";
                setter = "[" + cache + "]";
            }
            String statik = n.attribute("static").equals("true") ? "static " : "";
            String parameter = scopes.fresh("accessorValue");
            // For `accessor x = 1` this yields `#B=1;get x(){return this.#B;}set
            // x(P){this.#B=P;}`, where B and P are the fresh names. Each of the three members gets
            // its own static prefix when the property is static.
            return statik + backing + "=" + (initializer == null ? "void 0" : render(initializer)) + ";" +
                    statik + "get " + getter + "(){return this." + backing + ";}" +
                    statik + "set " + setter + "(" + parameter + "){this." + backing + "=" + parameter + ";}";
        }
    }
}
