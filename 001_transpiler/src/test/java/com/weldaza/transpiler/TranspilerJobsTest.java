/*
 * End-to-end tests that transpile TypeScript through TypeScriptTranspiler and compare the output
 * text, the diagnostics, or what the output prints when run. rhino runs a program inside the Rhino
 * engine with console.log bound to a print function. node runs one under an external node process
 * when one can be started. runsAlike requires the original, the ES6 output and the ES5 output to
 * print the same lines. The tests cover type erasure, enums, namespaces, decorators, JSX,
 * down-levelling, module forms, source maps, formatting, diagnostics, reports and custom passes.
 */
package com.weldaza.transpiler;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job through TypeScriptTranspiler. */
class TranspilerJobsTest {
    private static TranspileOptions.Builder options() { return TranspileOptions.builder(); }

    /**
     * Failure lists the diagnostics in the assertion message, so every caller can rely on getting
     * valid output.
     */
    private static String js(TranspileOptions options, String source) {
        TranspileResult result = new TypeScriptTranspiler(options).transpile("in.ts", source);
        assertTrue(result.successful(), () -> result.diagnostics().toString());
        return result.javaScript();
    }

    private static String js(JavaScriptTarget target, String source) { return js(options().target(target).build(), source); }

    /** Runs the program in Rhino with console.log printing lines; pending promise jobs run before it returns. */
    static String rhino(String program) {
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            StringBuilder out = new StringBuilder();
            // print joins its arguments with spaces, adds a newline and collects the text into
            // out, which rhino returns.
            ScriptableObject.putProperty(scope, "print", new BaseFunction() {
                @Override public Object call(Context c, Scriptable s, Scriptable self, Object[] args) {
                    for (int i = 0; i < args.length; i++) out.append(i > 0 ? " " : "").append(Context.toString(args[i]));
                    return out.append('\n');
                }
            });
            // The prepended line makes console.log call print, so programs log through it.
            cx.evaluateString(scope, "var console = {log: print};\n" + program, "out.js", 0, null);
            return out.toString();
        } finally {
            Context.exit();
        }
    }

    /** Node.js runs the untransformed program and the ES6 output, whose classes Rhino cannot run; null without node. */
    static String node(String program) throws Exception {
        // The program goes through a temporary file that the finally block deletes.
        File file = File.createTempFile("transpiled", ".js");
        try {
            Files.writeString(file.toPath(), program);
            // Standard error is merged into the output, so a failing script shows its error in the
            // assertion message.
            Process process = new ProcessBuilder("node", file.getPath()).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A non-zero exit code fails the test, with the printed output as the message.
            assertEquals(0, process.waitFor(), out);
            return out;
        } catch (java.io.IOException missing) {
            return null;
        } finally {
            file.delete();
        }
    }

    /**
     * With node present, the expected text must match the untransformed run and the ES6 output.
     * The ES5 output always runs in Rhino, so every call checks at least that.
     */
    private static void runsAlike(String source, String printed) throws Exception {
        String original = node(source);
        if (original != null) {
            assertEquals(printed, original);
            assertEquals(printed, node(js(JavaScriptTarget.ES6, source)));
        }
        assertEquals(printed, rhino(js(JavaScriptTarget.ES5, source)));
    }

    @Test
    void erasesTypesAndTypeOnlyImports() {
        // Type-only imports, interfaces, annotations, assertions, type arguments and non-null
        // marks are removed, and B and Unused are dropped from the import. A removed statement
        // leaves its line break, so later statements stay on their lines.
        assertEquals("\nimport { c } from \"b\";\n\nlet x = c ;\nconst f = (v) => v;\n",
                js(JavaScriptTarget.PRESERVE, "import type { A } from \"a\";\nimport { B, c, Unused } from \"b\";\ninterface I { n: number }\n"
                        + "let x: A = c as B;\nconst f = <T,>(v: T): T => v!;\n"));
        // Valid type syntax that must parse to be erased: exports in an ambient module body, an
        // unlabelled optional tuple element, a computed key in an object type.
        for (String erased : List.of("declare module \"m\" { export default function f(): void; export { f }; }\n",
                "type T = [string, number?];\n", "interface I { [Symbol.iterator](): I }\n"))
            assertEquals("\n", js(JavaScriptTarget.PRESERVE, erased), erased);
    }

    @Test
    void lowersEnumsAndRunsAlike() throws Exception {
        String source = "enum Color { Red, Green = 5, Blue }\nenum S { A = \"a\", B = A + \"b\" }\n"
                + "console.log(Color.Red, Color[5], Color.Blue, S.B);\n";
        // Red is 0, Green is set to 5 and Blue continues at 6, while the reverse map Color[5]
        // gives Green. String members do not number, and B reads A to give ab.
        assertEquals("0 Green 6 ab\n", rhino(js(JavaScriptTarget.ES5, source)));
        assertEquals("0 Green 6 ab\n", rhino(js(JavaScriptTarget.ES6, source)));
    }

    @Test
    void lowersNamespaces() {
        // Exported namespace members, nested ones included, read as properties: N.M.b is f(),
        // which is a + 1 = 2.
        String out = js(JavaScriptTarget.ES5, "namespace N { export const a = 1; export function f() { return a + 1; }"
                + " export namespace M { export let b = f(); } }\nconsole.log(N.a, N.f(), N.M.b);\n");
        assertEquals("1 2 2\n", rhino(out));
    }

    @Test
    void lowersAutoAccessors() {
        String source = "class C { accessor n = 3; static accessor s = \"x\"; }\nconst c = new C(); c.n++; console.log(c.n, C.s);\n";
        // In PRESERVE output an accessor becomes a getter over a private field named by the first
        // name minted for accessor.
        assertTrue(js(JavaScriptTarget.PRESERVE, source).contains("get n(){return this.#$tl$accessor$1;}"));
        // c.n++ goes through the getter and setter, turning 3 into 4.
        assertEquals("4 x\n", rhino(js(JavaScriptTarget.ES5, source)));
    }

    @Test
    void lowersStandardAndLegacyDecorators() {
        String standard = "function log(v, ctx) { console.log(ctx.kind, String(ctx.name)); }\n"
                + "@log class D { @log m() { return 1; } }\nconsole.log(new D().m());\n";
        // The method decorator runs before the class decorator, so method m prints before class D.
        assertEquals("method m\nclass D\n1\n", rhino(js(JavaScriptTarget.ES5, standard)));
        String legacy = "function log(t, k, d) { console.log(\"legacy\", k, typeof d.value); }\n"
                + "class D { @log m() { return 1; } }\nconsole.log(new D().m());\n";
        // In LEGACY mode a decorator gets target, key and descriptor instead of a context.
        assertEquals("legacy m function\n1\n", rhino(js(options().target(JavaScriptTarget.ES5).decorators(DecoratorMode.LEGACY).build(), legacy)));
    }

    @Test
    void handlesJsxClassicPreserveAndReject() {
        String source = "const x = <div id=\"a\">hi &amp; {1 + 1}<br/></div>;\n";
        TranspileOptions.Builder tsx = options().mediaType(MediaType.TSX);
        // Classic JSX calls h with the tag, a props object or null, and the children. The entity
        // &amp; is decoded, and an expression container becomes a parenthesized argument.
        assertEquals("const x = h(\"div\", {\"id\": \"a\"}, \"hi & \", (1 + 1), h(\"br\", null));\n",
                js(tsx.jsx(JsxOptions.classic("h", "F")).build(), source));
        TranspileReport preserved = new TypeScriptTranspiler(tsx.jsx(JsxOptions.preserve()).build()).transpileDetailed("x.tsx", source);
        // Preserve mode returns the source unchanged and reports the output kind as JSX.
        assertEquals(source, preserved.result().javaScript());
        assertEquals(OutputKind.JSX, preserved.outputKind());
        TranspileResult rejected = new TypeScriptTranspiler(tsx.jsx(JsxOptions.reject()).build()).transpile("x.tsx", source);
        // Reject mode fails at column 11, where the element begins after const x = .
        assertEquals(List.of(new Diagnostic("x.tsx", 1, 11, "JSX_REJECTED", "JSX is rejected by the selected output policy")), rejected.diagnostics());
    }

    @Test
    void downLevelsAsyncGeneratorsClassFieldsAndDestructuringAlike() throws Exception {
        // The line covers async, generators, private and static fields, subclass fields, object
        // rest, array holes and defaults, per-iteration capture, templates, exponentiation,
        // nullish coalescing and optional chaining. The async line prints last because promise
        // jobs run after the synchronous code.
        runsAlike("async function f(x) { const y = await Promise.resolve(x); return y * 2; }\n"
                + "function* g(n) { for (let i = 0; i < n; i++) yield i; }\n"
                + "class K { #p = 1; static s = 2; q = [...g(2)]; get p() { return this.#p; } }\n"
                + "class L extends K { r = this.p + 1; }\n"
                + "const { a, ...rest } = { a: 1, b: 2, c: 3 };\nconst [p, , q = 9] = [1, 2];\nconst out = [];\n"
                + "for (const v of g(3)) out.push(() => v);\nf(4).then(v => console.log(\"async\", v));\n"
                + "console.log([...g(4)].join(), new K().p, K.s, new K().q.join(), new L().r, a, JSON.stringify(rest), p, q,"
                + " out.map(h => h()).join(), `t${a}`, 2 ** 3, null ?? \"n\", ({ o: { k: 1 } }).o?.k);\n",
                "0,1,2,3 1 2 0,1 2 1 {\"b\":2,\"c\":3} 1 9 0,1,2 t1 8 n 1\nasync 8\n");
        // A field initializer of a class inside an async arrow reads the instance as this, not the arrow's this.
        runsAlike("const f = async () => { class C { v = this instanceof C; } return new C().v; };\nf().then(v => console.log(v));\n", "true\n");
        // Generator conditions and return values stay whole expressions, an unlabelled break leaves the loop
        // around a labelled block, and for-in walks a string's indices.
        runsAlike("function* g(a, s) { let x, r = [], p = { n: { v: 1, n: { v: 2, n: null } } };\n"
                + "if (x = a) r.push(x);\nwhile (p = p.n) r.push(p.v);\nfor (let i = 0; i < 2; i++) { b: { if (i === 0) break; } r.push(i); }\n"
                + "for (var k in s) r.push(k);\nyield r.join();\nreturn 1, 2; }\nconst it = g(5, \"ab\");\nconsole.log(it.next().value, it.next().value);\n",
                "5,1,2,0,1 2\n");
        // Without Symbol, yield* still walks arrays and strings.
        assertEquals("a,b,1\n", rhino("Symbol = void 0;\n" + js(JavaScriptTarget.ES5, "function* d() { yield* \"ab\"; yield* [1]; }\n"
                + "const r = [], it = d();\nfor (let s = it.next(); !s.done; s = it.next()) r.push(s.value);\nconsole.log(r.join());\n")));
        // The ES2021 output defines the field through the first minted define helper and writes
        // 1_000 as 1000.
        String es2021 = js(JavaScriptTarget.ES2021, "class A { x = 1_000; }\n");
        assertTrue(es2021.contains("$tl$defineField$1(this, \"x\", 1000)"), es2021);
        // The s flag is newer than ES6 and is reported at column 9, where the literal starts.
        assertEquals(List.of(new Diagnostic("in.ts", 1, 9, "JS_TARGET", "Regular expression flags exceed ES6")),
                new TypeScriptTranspiler(JavaScriptTarget.ES6).transpile("in.ts", "let r = /a/s;").diagnostics());
        // A top-level for await fails for ES5 at column 1, the start of the statement.
        assertEquals(List.of(new Diagnostic("in.ts", 1, 1, "JS_TARGET", "Top-level await exceeds ES5")),
                new TypeScriptTranspiler(JavaScriptTarget.ES5).transpile("in.ts", "for await (const v of [1]) v;").diagnostics());
        // An object pattern as a for-of head reaches the ES5 destructuring refusal, not a parse error of the lowered loop.
        assertEquals("JS_TARGET", new TypeScriptTranspiler(JavaScriptTarget.ES5).transpile("in.ts", "var x; for ({x} of []);").diagnostics().get(0).code());
        // An object-literal method inside a derived constructor has its own this and plain returns.
        runsAlike("class A {}\nclass B extends A { constructor() { super(); const o = { k: 1, m() { return this.k; } }; console.log(o.m()); } }\n"
                + "new B();\n", "1\n");
        // A called parenthesized chain evaluates its base once and calls the method with its receiver as this.
        runsAlike("const o = { p: { m() { return this === o.p ? { r: 1 } : {} } } }\nfunction b() { console.log(\"b\"); return o }\n"
                + "console.log((b()?.p.m)?.().r, (o?.p.m)()?.r);\n", "b\n1 1\n");
        // A classic loop of init, test and body has three children like for-of; its rest pattern
        // stays an assignment in the init. Rhino cannot run the lowered pattern, so node runs it.
        String loop = node(js(JavaScriptTarget.ES6,
                "let a, r, n = 0;\nfor ({ a, ...r } = { a: 1, b: 2 }; n < 1; ) console.log(a, JSON.stringify(r)), n++;\n"));
        // loop is null when node could not run; in that case only successful transpiling is
        // checked.
        assertTrue(loop == null || loop.equals("1 {\"b\":2}\n"), loop);
    }

    @Test
    void loweredStatementsStartingWithParenthesesStayApartWithoutSemicolons() throws Exception {
        // A line without a semicolon whose lowered form starts with a parenthesis must not become
        // a call of the line before it. The printed values are true, then o.n 1 and o.k 1.
        runsAlike("const o = { n: 0, m() { this.n++ } }\no.m?.()\no.k ??= 1\nlet f = v => console.log(v, o.n, o.k)\n"
                + "const g = () => f\nconst h = [g]\nf(h[0] === g)\n", "true 1 1\n");
    }

    @Test
    void writesCommonJsAndChecksScripts() {
        String out = js(options().module(ModuleKind.COMMONJS).build(), "import { join } from \"path\";\nexport const a = join(\"x\");\n");
        // Module, exports and require get fresh names in the order minted: require 1, exports 2,
        // module 3, then 4 for the imported module value.
        assertTrue(out.startsWith("(function($tl$require$1,$tl$exports$2,$tl$module$3){'use strict';"), out);
        // The imported function is called as (0, value["join"])(...), so the module value is not
        // passed as this.
        assertTrue(out.contains("var $tl$moduleValue$4=$tl$require$1(\"path\");") && out.contains("(0,$tl$moduleValue$4[\"join\"])(\"x\")"), out);
        assertTrue(out.endsWith("}).call(void 0,require,exports,module);"), out);
        // A call of an import that starts a statement is kept apart from a preceding one without ";".
        String call = js(options().module(ModuleKind.COMMONJS).build(), "import { f } from \"./m\";\nconst a = [1]\nf(a)\n");
        // A leading ; keeps the lowered call from continuing const a = [1] on the line before.
        assertTrue(call.contains("const a = [1]\n;(0,"), call);
        // An await in an object method is not top-level; an anonymous default class is not named after its base.
        String anonymous = js(options().module(ModuleKind.COMMONJS).target(JavaScriptTarget.ES5).build(),
                "const o = { async m() { await 1; } };\nclass B {}\nexport default class extends B { m() { return \"m\"; } }\n");
        // exports, module and require are built by hand so Rhino can run the CommonJS output.
        assertEquals("m\n", rhino("var exports = {}, module = {exports: exports}, require = null;\n" + anonymous + "\nconsole.log(new exports.default().m());"));
        // A default imported or re-exported by name from a plain CommonJS module is the whole module value.
        String defaults = js(options().module(ModuleKind.COMMONJS).target(JavaScriptTarget.ES5).build(),
                "import { default as f } from \"m\";\nexport { default as g } from \"m\";\nconsole.log(f());\n");
        // require returns a plain function, so both the imported default f and the re-exported g
        // are that function and print m.
        assertEquals("m\nm\n", rhino("var exports = {}, module = {exports: exports}, require = function () { return function () { return \"m\"; }; };\n"
                + defaults + "\nconsole.log(exports.g());"));
        TranspileResult script = new TypeScriptTranspiler(options().module(ModuleKind.SCRIPT).build()).transpile("s.ts", "export {};");
        // The SCRIPT module kind rejects export syntax with a JS_MODULE diagnostic.
        assertEquals("JS_MODULE", script.diagnostics().get(0).code());
    }

    @Test
    void writesInlineAndExternalSourceMaps() {
        String source = "let x: number = 1;\nconsole.log(x);\n";
        TranspileReport external = new TypeScriptTranspiler(options().sourceMap(SourceMapMode.EXTERNAL).sourceMapFile("o.js")
                .sourceMappingUrl("o.js.map").build()).transpileDetailed("in.ts", source);
        String map = "{\"version\":3,\"file\":\"o.js\",\"sources\":[\"in.ts\"],\"names\":[],\"mappings\":\"AAAA,KAAa;AACb;\"}";
        assertEquals(map, external.sourceMap().orElseThrow());
        assertTrue(external.sourceMapComplete());
        assertEquals("let x = 1;\nconsole.log(x);\n\n//# sourceMappingURL=o.js.map\n", external.result().javaScript());
        // A leading BOM must not shift positions, so the inline map decodes to the same JSON as
        // the external one.
        String inline = new TypeScriptTranspiler(options().sourceMap(SourceMapMode.INLINE).sourceMapFile("o.js").build())
                .transpile("in.ts", "\uFEFF" + source).javaScript();
        // The map is the Base64 text after the base64, marker of the inline comment.
        String data = inline.substring(inline.indexOf("base64,") + 7).trim();
        assertEquals(map, new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
    }

    @Test
    void shapesOutput() {
        String source = "/*! legal */\n// plain\nconst f = function () { return 1; }; /* block */\n";
        assertEquals("/*! legal */\n \nconst f = function () { return 1; };  \n", js(options().comments(CommentMode.LEGAL).build(), source));
        // COMPACT drops spaces between tokens but keeps every comment, while READABLE reindents
        // with two spaces per level.
        assertEquals("/*! legal */\n// plain\nconst f=function(){return 1;}; /* block */\n", js(options().format(OutputFormat.COMPACT).build(), source));
        assertEquals("/*! legal */\n// plain\nconst f = function () {\n  return 1;\n}; /* block */\n", js(options().format(OutputFormat.READABLE).build(), source));
        // A field before the first method is inside the class body, so later lines keep their indentation.
        assertEquals("class A {\n  x = 1;\n  m() {}\n}\nif (a) {\n  b()\n}\n",
                js(options().format(OutputFormat.READABLE).build(), "class A { x = 1; m() {} }\nif (a) { b() }\n"));
        String named = "const A = class {};\nconsole.log(A.name);\n";
        // STRICT function names make the class expression assigned to A report A.name as A in ES5
        // output.
        assertEquals("A\n", rhino(js(options().target(JavaScriptTarget.ES5).functionNames(FunctionNameMode.STRICT).build(), named)));
        // This preset's output includes an Object.isExtensible check and still prints A in Rhino.
        String kubejs = js(options().preset(OutputPreset.KUBEJS_RHINO_2001_2_3_BUILD_6).build(), named);
        assertTrue(kubejs.contains("Object.isExtensible"), kubejs);
        assertEquals("A\n", rhino(kubejs));
    }

    @Test
    void reportsDiagnostics() {
        String source = "let a = 1;\nlet b = ;\nlet c = );\n";
        Diagnostic first = new Diagnostic("bad.ts", 2, 9, "TS_SYNTAX", "Expected expression");
        assertEquals(List.of(first), new TypeScriptTranspiler().transpile("bad.ts", source).diagnostics());
        TranspileOptions collect = options().diagnostics(DiagnosticMode.COLLECT).maxDiagnostics(5).build();
        assertEquals(List.of(first, new Diagnostic("bad.ts", 3, 9, "TS_SYNTAX", "Expected expression")),
                new TypeScriptTranspiler(collect).transpile("bad.ts", source).diagnostics());
        // A cap of 1 keeps only the first of the two bigint literals.
        TranspileOptions one = options().target(JavaScriptTarget.ES6).diagnostics(DiagnosticMode.COLLECT).maxDiagnostics(1).build();
        assertEquals(List.of(new Diagnostic("n.ts", 1, 9, "JS_TARGET", "ES6 cannot represent bigintLiteral")),
                new TypeScriptTranspiler(one).transpile("n.ts", "let x = 1n;\nlet y = 2n;\n").diagnostics());
    }

    @Test
    void reportsKindRequirementsNoticesCapabilitiesAndDebugArtifact() {
        // An async function lowered to ES5 needs Promise; with Promise given as a capability, the
        // requirement is listed and LOOSE mode adds its notice.
        TranspileReport report = new TypeScriptTranspiler(options().target(JavaScriptTarget.ES5).lexicalMode(LexicalMode.LOOSE)
                .runtimeCapabilities(Set.of("Promise")).build()).transpileDetailed("a.ts", "async function f() { await 1; }\n");
        assertTrue(report.result().successful(), () -> report.result().diagnostics().toString());
        assertEquals(OutputKind.JAVASCRIPT, report.outputKind());
        assertEquals(List.of(new RuntimeRequirement("Promise", false)), report.runtimeRequirements());
        assertEquals(List.of("LOOSE lexical mode omits temporal dead zone and const assignment checks."), report.notices());
        // With no capabilities the same lowering fails with JS_RUNTIME, and the debug artifact is
        // the last stage that was valid, parsed-input.
        TranspileReport missing = new TypeScriptTranspiler(options().target(JavaScriptTarget.ES5).runtimeCapabilities(Set.of())
                .debugArtifact(DebugArtifactMode.LAST_VALID_STAGE).build()).transpileDetailed("a.ts", "async function f() {}\n");
        assertEquals("JS_RUNTIME", missing.result().diagnostics().get(0).code());
        assertEquals("parsed-input", missing.debugArtifact().orElseThrow().stage());
        TranspileReport failed = new TypeScriptTranspiler(options().target(JavaScriptTarget.ES5)
                .debugArtifact(DebugArtifactMode.LAST_VALID_STAGE).build()).transpileDetailed("a.ts", "function f() { return new.target; }\n");
        assertEquals(new Diagnostic("a.ts", 1, 23, "JS_TARGET", "ES5 cannot lower newTargetExpression"), failed.result().diagnostics().get(0));
        assertEquals("emitter-input", failed.debugArtifact().orElseThrow().stage());
    }

    @Test
    void runsCustomPassesAndEmitter() {
        // This pass upper-cases every string literal by replacing its text, and returning true
        // keeps the walk going into children.
        TransformationPass upper = context -> context.program().walk(node -> {
            if (node.kind().equals("stringLiteral")) context.replace(node, context.slice(node).toUpperCase());
            return true;
        });
        TransformationPass fail = context -> context.error(context.tokens().get(0), "OWN", "stop");
        assertEquals("let s = \"ABC\";", new TypeScriptTranspiler(List.of(upper)).transpile("c.js", "let s = \"abc\";").javaScript());
        assertEquals(List.of(new Diagnostic("c.js", 1, 1, "OWN", "stop")),
                new TypeScriptTranspiler(List.of(upper, fail)).transpile("c.js", "let s = \"abc\";").diagnostics());
        // A custom emitter gets the name, the already transformed source and the target, as the
        // joined string shows.
        JavaScriptEmitter emitter = (name, source, target) -> new TranspileResult(name + ":" + target + ":" + source, List.of());
        assertEquals("c.js:ES5:let s = \"ABC\";", new TypeScriptTranspiler(JavaScriptTarget.ES5, List.of(upper), emitter)
                .transpile("c.js", "let s = \"abc\";").javaScript());
    }
}
