/*
 * Rewrites `using` and `await using` declarations into const bindings registered on a per-scope
 * resource record. Each scope body is wrapped in try/catch/finally, and the finally block disposes
 * the registered resources. Scopes are for-of loops with using bindings, switch statements, and
 * statement lists: program, function body and block. `environment` names the innermost open record
 * and is saved and restored around each nested scope, so each declaration registers on its
 * enclosing one. Two helpers, named on first need, are appended after the program: one validates
 * and records a resource, and the other disposes the records in reverse order and combines errors.
 */
package com.weldaza.transpiler.internal.lowering;

import com.weldaza.transpiler.internal.emit.JavaScriptPrinter;
import com.weldaza.transpiler.internal.js.JsNode;
import com.weldaza.transpiler.internal.js.JsProgram;
import com.weldaza.transpiler.internal.js.ScopeAnalysis;

import java.util.ArrayList;
import java.util.List;

/** Lowers lexical using/await using declarations and cleanup ordering. */
public final class ResourceManagementLowering implements LoweringPass {
    @Override
    public String lower(JsProgram program) { return new Printer(program).print(); }

    private static final class Printer extends JavaScriptPrinter {
        final ScopeAnalysis scopes;
        /**
         * Names of the register and dispose helpers; `register` stays null until some scope needs
         * them, and `print` appends the helpers only when it is set.
         */
        String register;
        String dispose;
        /**
         * Variable holding the resource record of the scope being rendered; it is null outside any
         * such scope, which makes a stray `using` fail.
         */
        String environment;
        Printer(JsProgram program) {
            super(program);
            scopes = new ScopeAnalysis(program);
        }
        @Override
        public String print() {
            String result = super.print();
            return register == null ? result : result + helpers();
        }
        @Override
        protected String render(JsNode n) {
            if (n.is("forStatement") && !n.children().isEmpty()
                    && n.child(0).attribute("using").equals("true")) {
                JsNode left = n.child(0);
                JsNode right = n.child(1);
                JsNode body = n.child(2);
                // The text between the binding and the iterable must be `of`, so `using` in for-in
                // loops or classic for loops is rejected.
                if (!program.source().substring(left.range().end(), right.range().start())
                        .trim().equals("of"))
                    program.fail(left, "using loop bindings require for-of");
                String item = scopes.fresh("resource");
                ensureHelpers();
                String old = environment;
                environment = scopes.fresh("resources");
                String name = text(left.child(0).child(0));
                boolean async = left.attribute("await").equals("true");
                // The loop reads each item into a fresh variable and binds the declared name
                // inside the loop body. Because `protect` wraps this inner text, each iteration
                // gets its own record, and its resources are disposed before the next iteration
                // starts.
                String inner = "const " + name + "=" + register + "(" + environment
                               + "," + item + "," + async + ");" + render(body);
                String wrapped = protect(inner, async);
                // The outer record is restored after the body renders, so declarations later in
                // the enclosing scope register there again.
                environment = old;
                return "for" + (n.attribute("await").equals("true") ? " await" : "")
                       + "(const " + item + " of " + render(right) + "){" + wrapped + "}";
            }
            if (n.is("switchStatement") && n.children().stream().anyMatch(
                    child -> child.attribute("using").equals("true"))) {
                ensureHelpers();
                String old = environment;
                environment = scopes.fresh("resources");
                boolean async = n.children().stream().anyMatch(child ->
                        child.attribute("using").equals("true")
                                && child.attribute("await").equals("true"));
                // The whole switch shares one record. It is wrapped in braces so that the `var`
                // and try block form a single statement wherever the switch stood.
                String result = "{" + protect(super.render(n), async) + "}";
                environment = old;
                return result;
            }
            if (n.is("program") || n.is("functionBody") || n.is("block")) {
                boolean resources = false;
                boolean async = false;
                for (JsNode child : n.children()) {
                    if (child.attribute("using").equals("true")) {
                        resources = true;
                        async |= child.attribute("await").equals("true");
                    }
                }
                if (!resources) return super.render(n);
                if (scopes.dynamic())
                    program.fail(n, "Resource lowering with direct eval or with cannot preserve lexical visibility");
                ensureHelpers();
                String old = environment;
                environment = scopes.fresh("resources");
                StringBuilder directives = new StringBuilder();
                StringBuilder body = new StringBuilder();
                StringBuilder modules = new StringBuilder();
                boolean prologue = true;
                for (JsNode child : n.children()) {
                    // Imports and exports stay outside the try block, since module declarations
                    // are only allowed at the top level of a module.
                    if (n.is("program") && (child.is("importDeclaration")
                            || child.is("exportDeclaration"))) {
                        // Only an export whose single child is an empty `moduleItems` node may be
                        // hoisted; any other export fails.
                        if (child.is("exportDeclaration")
                                && (child.children().size() != 1 || !child.child(0).is("moduleItems")
                                    || !child.child(0).children().isEmpty()))
                            program.fail(child,
                                "Top-level using with live ESM exports requires a module conversion backend");
                        modules.append(render(child));
                    } else if (prologue && child.is("expressionStatement")
                            && child.child(0).is("stringLiteral")) {
                        directives.append(render(child)).append(';');
                    } else {
                        prologue = false;
                        body.append(render(child));
                    }
                }
                String result = modules.toString() + directives
                        + protect(body.toString(), async);
                environment = old;
                // Nested bodies get braces around the `var` and try block; the program itself does
                // not.
                return n.is("program") ? result : "{" + result + "}";
            }
            if (n.attribute("using").equals("true")) {
                if (environment == null) program.fail(n, "using requires a lexical resource scope");
                List<String> declarations = new ArrayList<>();
                // Each declarator becomes `name=register(record,initializer,awaitFlag)`, so the
                // registered value is also the bound value.
                for (JsNode d : n.children())
                    declarations.add(render(d.child(0)) + "=" + register + "(" + environment
                                     + "," + render(d.child(1)) + "," + n.attribute("await") + ")");
                return "const " + String.join(",", declarations) + ";";
            }
            return super.render(n);
        }
        /**
         * The helper names are allocated once and shared by every scope, so the helpers are
         * emitted a single time.
         */
        void ensureHelpers() {
            if (register == null) {
                register = scopes.fresh("addResource");
                dispose = scopes.fresh("disposeResources");
            }
        }
        /**
         * The catch block stores the body's error and marks the record as failed. The finally
         * block then disposes the resources, awaiting the disposal in async scopes, and the
         * dispose helper rethrows the stored error when the record is failed.
         */
        String protect(String body, boolean async) {
            String error = scopes.fresh("resourceError");
            return "var " + environment
                   + "={stack:[],failed:false};try{" + body + "}catch(" + error + "){"
                   + environment + ".error=" + error + ";"
                   + environment + ".failed=true;}finally{"
                   + (async ? "await " : "") + dispose + "(" + environment + ");}";
        }
        /**
         * Register skips a null or undefined value, except in async mode, where it records an
         * empty entry so that disposal still awaits. An async resource without
         * `Symbol.asyncDispose` falls back to `Symbol.dispose` with the result ignored. Dispose
         * pops entries last-in-first-out and continues through a promise after each async entry.
         * The first error is kept, and each later one wraps the earlier error as
         * `SuppressedError`.
         */
        String helpers() {
            return "\nfunction " + register + "(env,value,async){var method,sync=false;"
                   + "if(value!=null){if(typeof value!=='object'&&typeof value!=='function')"
                   + "throw new TypeError('Resource must be an object');"
                   + "if(typeof Symbol==='undefined')throw new TypeError('Disposal symbols are unavailable');"
                   + "if(async)method=Symbol.asyncDispose&&value[Symbol.asyncDispose];"
                   + "if(method==null){method=Symbol.dispose&&value[Symbol.dispose];sync=async;}"
                   + "if(typeof method!=='function')throw new TypeError('Resource is not disposable');"
                   + "env.stack.push({value:value,method:method,async:async,sync:sync});}"
                   + "else if(async)env.stack.push({async:true});return value;}\n"
                   + "function " + dispose + "(env){function fail(error){"
                   + "if(env.failed){if(typeof SuppressedError==='function')env.error=new SuppressedError(error,env.error,'An error was suppressed during disposal');"
                   + "else{var suppressed=new Error('An error was suppressed during disposal');"
                   + "suppressed.name='SuppressedError';suppressed.error=error;suppressed.suppressed=env.error;env.error=suppressed;}}"
                   + "else{env.error=error;env.failed=true;}}"
                   + "function next(){while(env.stack.length){var resource=env.stack.pop(),value;"
                   + "try{value=resource.method?Function.prototype.call.call(resource.method,resource.value):void 0;"
                   + "if(resource.async)return Promise.resolve(resource.sync?void 0:value).then(next,function(error){fail(error);return next();});}"
                   + "catch(error){fail(error);if(resource.async)return Promise.resolve().then(next);}"
                   + "}if(env.failed)throw env.error;}return next();}";
        }
    }
}
