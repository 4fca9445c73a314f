package com.weldaza.transpiler.internal.js;

import com.weldaza.transpiler.internal.emit.SourceMapWriter;
import com.weldaza.transpiler.internal.parser.RecursiveDescentParser;
import com.weldaza.transpiler.internal.parser.SourceParser;
import com.weldaza.transpiler.internal.source.CompilationArtifact;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the lowerings rest on: scopes, fresh names, decoding and source map mappings. */
class JsRulesTest {
    private static JsProgram typescript(String source) {
        var parsed = new RecursiveDescentParser().parse("t.ts", source, SourceParser.Language.TS);
        assertTrue(parsed.successful(), parsed.diagnostics()::toString);
        return new JsProgram("t.ts", source, JsNode.from(parsed.program()), parsed.program().tokens());
    }

    /** The identifier nodes whose text is name, in source order. */
    private static List<JsNode> named(JsProgram program, JsNode node, String name, List<JsNode> found) {
        if (node.is("identifier") && program.text(node).equals(name)) found.add(node);
        for (JsNode child : node.children()) named(program, child, name, found);
        return found;
    }

    private static JsNode first(JsProgram program, String name) { return named(program, program.root(), name, new ArrayList<>()).get(0); }

    @Test
    void scopesResolveVarLetCatchFunctionAndClassNames() {
        JsProgram program = JsProgram.parse("s.js", "function f(p) { { var v; let l; } try {} catch (e) { let c; c; }"
                + " const g = function h() { h; }; const a = () => arguments; switch (p) { case 1: let s; } }\nclass K { m() { K; } }\nf;");
        ScopeAnalysis scopes = new ScopeAnalysis(program);
        ScopeAnalysis.Scope function = scopes.scope(program.root().child(0));
        assertSame(scopes.scope(program.root()), function.parent());
        assertEquals(Set.of("p", "v", "arguments", "g", "a"), function.bindings());
        assertSame(function, scopes.scope(first(program, "v")).resolve("v"));
        ScopeAnalysis.Scope block = scopes.scope(first(program, "l"));
        assertEquals(Set.of("l"), block.bindings());
        assertNull(function.resolve("l"));
        // The catch binding and the catch block's declarations share one scope.
        List<JsNode> c = named(program, program.root(), "c", new ArrayList<>());
        assertEquals(Set.of("e", "c"), scopes.scope(c.get(1)).resolve("e").bindings());
        assertSame(scopes.scope(c.get(0)), scopes.scope(c.get(1)));
        // A function expression's name is bound inside it; an arrow's arguments is its parent's.
        assertTrue(scopes.scope(named(program, program.root(), "h", new ArrayList<>()).get(1)).resolve("h").bindings().contains("h"));
        assertSame(function, scopes.scope(first(program, "arguments")).resolve("arguments"));
        assertEquals(Set.of("s"), scopes.scope(first(program, "s")).bindings());
        assertEquals(Set.of("f", "K"), scopes.scope(program.root()).bindings());
        // A class sees its own name in its scope, the enclosing one holds the declaration.
        assertNotEquals(scopes.scope(program.root()), scopes.scope(named(program, program.root(), "K", new ArrayList<>()).get(1)).resolve("K"));
        assertFalse(scopes.dynamic());
    }

    @Test
    void typeScriptTreesSkipTypesAndBindNamespacesAndEnums() {
        JsProgram program = typescript("interface I { x: number }\ntype T = { y: string };\nnamespace N { export const z = 1; }\n"
                + "enum E { A }\nfunction f<U>(a: U): U { return a; }\n");
        ScopeAnalysis scopes = new ScopeAnalysis(program);
        assertEquals(Set.of("N", "E", "f"), scopes.scope(program.root()).bindings());
        assertEquals(Set.of("z"), scopes.scope(first(program, "z")).bindings());
        assertEquals(Set.of("a", "arguments"), scopes.scope(first(program, "a")).bindings());
    }

    @Test
    void directEvalAndWithMakeTheProgramDynamic() {
        assertTrue(new ScopeAnalysis(JsProgram.parse("d.js", "(eval)('x');")).dynamic());
        assertTrue(new ScopeAnalysis(JsProgram.parse("d.js", "\\u0065val('x');")).dynamic());
        assertTrue(new ScopeAnalysis(JsProgram.parse("d.js", "with (o) x;")).dynamic());
        assertFalse(new ScopeAnalysis(JsProgram.parse("d.js", "o.eval('x'); eval;")).dynamic());
    }

    @Test
    void freshNamesAvoidEveryProgramSpellingAndEachOther() {
        ScopeAnalysis scopes = new ScopeAnalysis(JsProgram.parse("f.js",
                "class A { #$tl$value$1; }\nlet $tl$value$2, \\u0024tl$value$3; // $tl$value$4\n"));
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 3; i++) names.add(scopes.fresh("value"));
        assertEquals(Set.of("$tl$value$5", "$tl$value$6", "$tl$value$7"), names);
        assertEquals("$tl$key$8", scopes.fresh("key"));
    }

    @Test
    void stringLiteralsCookEveryEscape() {
        assertEquals("a\n\t\r\b\f\u000B\0A\u00e9\ud83d\ude00\ud800x", StringLiterals.decode("'a\\n\\t\\r\\b\\f\\v\\0\\x41\\u00e9\\u{1F600}\\ud800x'"));
        assertEquals("ab", StringLiterals.decode("\"a\\\r\nb\""));
        assertEquals("A\u00ff\u00078\u00009", StringLiterals.decode("'\\101\\377\\78\\09'"));
        assertEquals("a'\"\nb", StringLiterals.decode("\"a'\"\nb\""));
        for (String bad : List.of("'\\x4'", "'\\u12'", "'\\u{110000}'", "'\\u{41'"))
            assertThrows(RuntimeException.class, () -> StringLiterals.decode(bad), bad);
    }

    @Test
    void identifierEscapesDecodeAndMalformedOnesStay() {
        assertEquals("ab\ud83d\ude00", ScopeAnalysis.decode("\\u0061\\u{62}\\u{1F600}"));
        assertEquals("\\u00g1\\u{}x", ScopeAnalysis.decode("\\u00g1\\u{}x"));
    }

    @Test
    void sourceMapsEncodeRunsAsVlqSegments() {
        // "ab", two generated chars, "z", a generated line break, then "\n" of the first line. The
        // BOM is left out, so "z" at origin 24 is line 1, column 20.
        String original = "\uFEFFab\n" + "-".repeat(20) + "z";
        CompilationArtifact artifact = new CompilationArtifact("ab??z\nq", new int[] {1, 2, -1, -1, 24, -1, 3}, true);
        // [0,0,0,0] [2] [2,0,1,20] [1] ; [0,0,-1,-18]: VLQ 20 is "oB", -18 "lB", -1 "D".
        assertEquals("{\"version\":3,\"file\":\"o\\\"\\u000a.js\",\"sources\":[\"a.ts\"],\"names\":[],\"mappings\":\"AAAA,E,EACoB,C;AADlB\"}",
                SourceMapWriter.write("a.ts", original, "o\"\n.js", artifact));
        assertEquals("{\"version\":3,\"sources\":[\"a.ts\"],\"names\":[],\"mappings\":\";\"}",
                SourceMapWriter.write("a.ts", "x", null, CompilationArtifact.unmapped("x\ny")));
    }
}
