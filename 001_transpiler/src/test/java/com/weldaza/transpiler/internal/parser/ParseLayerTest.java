/*
 * Exercises the parser and its supporting rules through one helper that runs
 * RecursiveDescentParser on a fixed source name, then checks the Result's success flag,
 * diagnostics, node kinds and token list. Other checks call SourceText, CompilationArtifact and
 * IdentifierRules directly to pin down how lines, columns and escaped identifiers are counted.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.Diagnostic;
import com.weldaza.transpiler.internal.source.CompilationArtifact;
import com.weldaza.transpiler.internal.source.SourceText;
import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The parse job and the rules it rests on. */
class ParseLayerTest {
    /**
     * Every source is named p.ts, whatever language is chosen, so diagnostics always report that
     * name.
     */
    private static SourceParser.Result parse(String source, SourceParser.Language language) {
        return new RecursiveDescentParser().parse("p.ts", source, language);
    }

    @Test
    void parsesClassGenericsAndArrowsWithTokensCoveringTheSource() {
        // CRLF breaks and TypeScript-only syntax, such as the parameter property and the trailing
        // comma in <T,>, are mixed in so that both tree kinds and token coverage get tested.
        String source = "class Box<T> {\r\n  constructor(private value: T) {}\r\n  map<U>(f: (v: T) => U): Box<U> { return new Box(f(this.value)); }\r\n}\r\nconst twice = <T,>(x: T) => [x, x];\r\n";
        SourceParser.Result result = parse(source, SourceParser.Language.TS);
        assertTrue(result.successful(), result.diagnostics()::toString);
        List<String> kinds = new ArrayList<>();
        result.program().walk(node -> kinds.add(node.kind()));
        assertTrue(kinds.containsAll(List.of("classDeclaration", "typeParameters", "arrowFunction", "typeAnnotation")), kinds::toString);
        StringBuilder covered = new StringBuilder();
        for (Token token : result.program().tokens()) covered.append(token.text());
        // The tokens carry all whitespace and line breaks, so joining their texts rebuilds the
        // source exactly.
        assertEquals(source, covered.toString());
        Token last = result.program().tokens().get(result.program().tokens().size() - 1);
        assertEquals(TokenKind.EOF, last.kind());
        assertEquals(6, last.line());
    }

    @Test
    void syntaxErrorGivesNameLineColumnAndCode() {
        SourceParser.Result result = parse("let a = 1;\r\nlet b = '\uD83D\uDE00' + ;", SourceParser.Language.TS);
        assertFalse(result.successful());
        Diagnostic diagnostic = result.diagnostics().get(0);
        // The extra argument selects the collecting overload; an error in the first statement
        // still lets the lexer error on the next line come through with its own code.
        assertEquals(List.of("p.ts", 2, 15, "TS_SYNTAX"), List.of(diagnostic.sourceName(), diagnostic.line(), diagnostic.column(), diagnostic.code()));
        // A lexer error after a recovered one keeps its own code and message when collecting.
        assertEquals(List.of(new Diagnostic("p.ts", 1, 9, "TS_SYNTAX", "Expected expression"), new Diagnostic("p.ts", 2, 9, "TS_LEXER", "Unterminated string literal")),
                new RecursiveDescentParser().parse("p.ts", "let a = ;\nlet b = 'x", SourceParser.Language.TS, 5).diagnostics());
    }

    @Test
    void patternsAndExponentOperandsFollowTheirPositions() {
        // A shorthand default like {a = 1} is valid only where it becomes an assignment pattern,
        // and a unary operand of ** needs parentheses, while an update expression does not.
        for (String valid : List.of("for ({a = 1} of o);", "for ([{a = 1}] in o);", "x = ++a ** 2;", "x = (-a) ** 2;"))
            assertTrue(parse(valid, SourceParser.Language.JAVASCRIPT).successful(), valid);
        for (String invalid : List.of("for ({a = 1};;);", "for (x of {a = 1});", "x = -a ** 2;"))
            assertFalse(parse(invalid, SourceParser.Language.JAVASCRIPT).successful(), invalid);
        // A hole after a rest element leaves the rest not last, as in the binding form.
        assertFalse(parse("[...a, ,] = x;", SourceParser.Language.JAVASCRIPT).successful());
    }

    @Test
    void locationsCountBreaksOnceAndColumnsInCodePoints() {
        // The text mixes CRLF, a lone CR, U+2028 and LF, each counted as a single break, plus a
        // surrogate pair counted as one column.
        String text = "a\r\nb\uD83D\uDE00c\rd\u2028e\nf";
        SourceText source = new SourceText(text);
        assertEquals(new SourceText.Location(2, 3), source.location(text.indexOf('c')));
        assertEquals(new SourceText.Location(3, 1), source.location(text.indexOf('d')));
        assertEquals(new SourceText.Location(5, 2), source.location(text.length()));
        // These offsets all start a code point and are not inside a CRLF pair, so converting to a
        // location and back returns the same offset.
        for (int offset : new int[] {0, 3, 6, 8, 10, 12, 13})
            assertEquals(offset, CompilationArtifact.offset(text, source.location(offset).line(), source.location(offset).column()));
    }

    @Test
    void escapedIdentifiersBindTheirSpelling() {
        SourceParser.Result result = parse("var \\u0061\\u{62} = 1; ab;", SourceParser.Language.JAVASCRIPT);
        assertTrue(result.successful(), result.diagnostics()::toString);
        List<String> bound = new ArrayList<>();
        result.program().walk(node -> {
            // The lambda returns true so that walk keeps descending into child nodes.
            if (node instanceof ParsedNode parsed && !parsed.attribute("bindingName").isEmpty()) bound.add(parsed.attribute("bindingName"));
            return true;
        });
        assertEquals(List.of("ab"), bound);
        assertEquals("\\u{zz}a", IdentifierRules.spelling("\\u{zz}\\u0061"));
        // A keyword spelled with escapes is still rejected as a binding name.
        assertFalse(parse("var \\u0076ar = 1;", SourceParser.Language.JAVASCRIPT).successful());
    }

    @Test
    void strictCodeReservesMoreWords() {
        for (String word : List.of("let", "static", "yield", "interface", "package")) {
            assertTrue(parse("var " + word + " = 1;", SourceParser.Language.JAVASCRIPT).successful(), word);
            assertFalse(parse("'use strict'; var " + word + " = 1;", SourceParser.Language.JAVASCRIPT).successful(), word);
            // Class bodies are strict code, so they reject these words without a directive.
            assertFalse(parse("class C { m() { var " + word + "; } }", SourceParser.Language.JAVASCRIPT).successful(), word);
        }
        // A plain keyword is rejected even outside strict code.
        assertFalse(parse("var typeof = 1;", SourceParser.Language.JAVASCRIPT).successful());
    }
}
