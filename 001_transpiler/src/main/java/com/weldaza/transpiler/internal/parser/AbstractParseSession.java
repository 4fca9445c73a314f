/*
 * Drives one parse of one source text: parse() calls the subclass's parseStatements, requires end
 * of input, builds a Program over the whole text and passes it to validate, turning ParseFailure
 * exceptions into a Result that carries diagnostics. Grammar code reads tokens through peek, take,
 * at, eat and expect, which keep a single lookahead token; peek lexes that token again when the
 * lexer goal changes in a way that can change how '/' or JSX text is read. Each consumed token,
 * and the trivia lexed before it, is appended to the shared tokens list, which mark and restore
 * cut back when backtracking. A work budget that grows with source length and a nesting depth cap
 * turn runaway parses into limit failures, which recover always rethrows.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.Diagnostic;
import com.weldaza.transpiler.internal.source.SourceText;
import com.weldaza.transpiler.syntax.Program;
import com.weldaza.transpiler.syntax.SourceRange;
import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

abstract class AbstractParseSession {
		/**
		 * The budget is 4,096 plus 64 per character, so a 1,000-character source allows 68,096
		 * calls to peek before a limit failure.
		 */
		private static final int MAX_DEPTH = 128, MAX_WORK_PER_CHARACTER = 64;

		/**
		 * A session moves from CREATED to PARSING and then to COMPLETED or FAILED, and parse
		 * refuses to run again once it has left CREATED.
		 */
		enum State {CREATED, PARSING, COMPLETED, FAILED}

		private State state = State.CREATED;
		private final String name, source;
		private final SourceParser.Language language;
		private final SourceLexer lexer;
		private final List<Token> tokens = new ArrayList<>();
		/**
		 * look is the pending lookahead (null when none); beforeLook is the lexer checkpoint taken
		 * before lexing it, lookGoal the goal used, and lookTokenCount the tokens size at that
		 * moment, so peek can drop the lookahead together with any trivia it appended.
		 */
		private Token look, last;
		private TokenReader.Checkpoint beforeLook;
		private TokenReader.Goal lookGoal;
		private int lookTokenCount;
		private int depth;
		private long work;
		private final long budget;
		final GrammarContext grammar;
		/**
		 * With the default of 1, collect() is false and recover rethrows the first failure,
		 * because 0 + 1 >= 1.
		 */
		int maxDiagnostics = 1;
		final List<Diagnostic> recovered = new ArrayList<>();
		final boolean collect() {
			return maxDiagnostics > 1;
		}

		/**
		 * Records a failure and skips ahead to a likely statement boundary so parsing can go on;
		 * it rethrows for limit failures, lexer errors, or when one more entry would reach the
		 * limit, which leaves the last slot for the final failure in parse. With maxDiagnostics 3,
		 * two failures are recorded here, the third is rethrown and parse appends it, giving
		 * three.
		 */
		final void recover(ParseFailure failure, Mark mark, GrammarContext context) {
			if (failure.limit || !lexer.diagnostics().isEmpty()) {
				throw failure;
			}
			if (recovered.size() + 1 >= maxDiagnostics) {
				throw failure;
			}
			recovered.add(failure.diagnostic);

			// Token list, lexer and grammar flags are all rewound to the mark, so skipping starts
			// at the token where the failing construct began.
			restore(mark);
			grammar.restore(context);
			int braces = 0, parentheses = 0, brackets = 0;
			boolean consumed = false;
			while (!end()) {
				String text = peek().text();
				// At the outer nesting level, a declaration keyword at the start of a new line
				// ends the skip before that keyword; requiring consumed means at least one token
				// is always skipped, so recovery cannot loop on the same spot.
				if (consumed && braces == 0 && parentheses == 0 && brackets == 0 && newline() && List.of("const", "let", "var", "function", "class", "import", "export", "interface", "type").contains(text)) {
					return;
				}
				// A '}' with no open brace belongs to the enclosing block: it is left for the
				// caller if something was skipped, otherwise consumed so the skip still makes
				// progress.
				if (text.equals("}") && braces == 0) {
					if (consumed) return;
					take();
					return;
				}
				take();
				consumed = true;
				// braces never drops below zero here, because an unmatched '}' is handled above;
				// stray ')' and ']' are clamped at zero so they do not stop a later ';' from
				// ending the skip.
				if (text.equals("{")) braces++;
				else if (text.equals("}")) braces--;
				else if (text.equals("(")) parentheses++;
				else if (text.equals(")")) parentheses = Math.max(0, parentheses - 1);
				else if (text.equals("[")) brackets++;
				else if (text.equals("]")) brackets = Math.max(0, brackets - 1);
				if (text.equals(";") && braces == 0 && parentheses == 0 && brackets == 0) {
					return;
				}
			}
		}
		AbstractParseSession(String name, String source, SourceParser.Language language, boolean module) {
			this.name = name;
			this.source = source;
			this.language = language;
			grammar = new GrammarContext(module);
			lexer = new SourceLexer(name, source);
			// The cast makes the product long, so a very long source cannot overflow the budget.
			budget = 4_096 + source.length() * (long) MAX_WORK_PER_CHARACTER;
		}

		final SourceParser.Result parse() {
			if (this.state != State.CREATED) {
				throw new IllegalStateException("Parse sessions are single use");
			}
			state = State.PARSING;
			try {
				List<SyntaxNode> statements = parseStatements();
				expectEof();
				Program program = new Program(new SourceRange(0,
						source.length()), statements, tokens);
				// Once any failure was recovered, no Program is returned even though the input
				// parsed to its end; the result holds only the recorded diagnostics.
				if (!recovered.isEmpty()) {
					state = State.FAILED;
					return new SourceParser.Result(null, recovered);
				}
				validate(program);
				SourceParser.Result result = new SourceParser.Result(program, lexer.diagnostics());
				state = result.successful() ? State.COMPLETED : State.FAILED;
				return result;
			} catch (ParseFailure error) {
				state = State.FAILED;
				List<Diagnostic> diagnostics = lexer.diagnostics();
				// The final failure is appended only if the diagnostic limit still has room.
				// Lexer diagnostics take precedence here and below, because a lexer error surfaces
				// as a generic "Invalid token" failure.
				if (!recovered.isEmpty()) {
					if (recovered.size() < maxDiagnostics) {
						recovered.add(diagnostics.isEmpty() ? error.diagnostic : diagnostics.get(0));
					}
					return new SourceParser.Result(null, recovered);
				}
				return new SourceParser.Result(null, diagnostics.isEmpty() ? List.of(error.diagnostic) : diagnostics);
			} catch (RuntimeException | Error error) {
				state = State.FAILED;
				throw error;
			}
		}

		protected abstract List<SyntaxNode> parseStatements();

		protected abstract void validate(Program program);

		final State state() {
			return state;
		}

		final boolean module() {
			return grammar.module;
		}

		final SourceParser.Language language() {
			return language;
		}

		final boolean jsx() {
			// TSX and JSX always allow JSX; TYPESCRIPT allows it only when the name ends in .tsx
			// or .jsx in any case, so "App.TSX" qualifies.
			return language == SourceParser.Language.TSX || language == SourceParser.Language.JSX || (language == SourceParser.Language.TYPESCRIPT && (name.toLowerCase(Locale.ROOT).endsWith(".tsx") || name.toLowerCase(Locale.ROOT).endsWith(".jsx")));
		}

		final Token last() {
			return last;
		}

		final int depth() {
			return depth;
		}

		/**
		 * Used where no token is at hand: the line and column are computed from the raw offset.
		 */
		final ParseFailure failureAt(int offset, String message) {
			var location = new SourceText(source).location(offset);
			return new ParseFailure(new Diagnostic(name, location.line(), location.column(), "TS_SYNTAX", message));
		}

		final Token peek() {
			return peek(TokenReader.Goal.DIVISION);
		}

		final Token peek(TokenReader.Goal goal) {
			// Each call costs one unit of work, even when it returns the cached lookahead.
			if (++work > budget) {
				throw limitFailure(last, "Parser work limit exceeded");
			}
			// A cached lookahead is discarded and lexed again only when the goal differs and
			// either the token starts with '/' (division against regular expression) or either
			// goal is a JSX one; the trivia appended for it are removed as well.
			if (look != null && beforeLook != null && lookGoal != goal && (look.text().startsWith("/") || lookGoal == TokenReader.Goal.JSX_TAG || lookGoal == TokenReader.Goal.JSX_TEXT || goal == TokenReader.Goal.JSX_TAG || goal == TokenReader.Goal.JSX_TEXT)) {
				lexer.restore(beforeLook);
				tokens.subList(lookTokenCount, tokens.size()).clear();
				look = null;
			}
			// Leading trivia go into tokens right away, but the lookahead itself is appended only
			// when take consumes it.
			if (look == null) {
				beforeLook = lexer.checkpoint();
				lookTokenCount = tokens.size();
				lookGoal = goal;
				do {
					look = lexer.next(goal);
					if (look.trivia()) {
						tokens.add(look);
					}
				} while (look.trivia());
				// Any lexer diagnostic, even one left from an earlier token, stops the parse here
				// as "Invalid token".
				if (look.kind() == TokenKind.ERROR || !lexer.diagnostics().isEmpty()) {
					throw failure(look, "Invalid token");
				}
			}
			return look;
		}

		final Token take() {
			// Consuming moves the lookahead into tokens and last, so the next peek lexes a new
			// token.
			Token token = look == null ? peek() : look;
			tokens.add(token);
			last = token;
			look = null;
			return token;
		}

		final boolean at(String text) {
			return peek().text().equals(text);
		}

		final boolean eat(String text) {
			if (!at(text)) return false;
			take();
			return true;
		}

		final Token expect(String text) {
			if (at(text)) return take();
			throw failure(peek(), "Expected '" + text + "'");
		}

		/**
		 * The EOF token is also taken, so it ends the tokens list stored in the Program.
		 */
		final void expectEof() {
			if (peek().kind() != TokenKind.EOF) {
				throw failure(peek(), "Expected end of input");
			}
			take();
		}

		final boolean end() {
			return peek().kind() == TokenKind.EOF;
		}

		final boolean newline() {
			// Scans the raw source between the last consumed token and the lookahead for CR, LF,
			// U+2028 or U+2029, so a line break inside a comment counts; before any token the scan
			// starts at offset 0.
			int begin = last == null ? 0 : last.range().end();
			int finish = peek().range().start();
			for (int i = begin; i < finish; i++) {
				if ("\r\n\u2028\u2029".indexOf(source.charAt(i)) >= 0) return true;
			}
			return false;
		}

		final ParseFailure failure(Token token, String message) {
			return new ParseFailure(new Diagnostic(name, token == null ? 1 : token.line(), token == null ? 1 : token.column(), "TS_SYNTAX", message));
		}

		/**
		 * The limit flag makes recover rethrow instead of recording it.
		 */
		final ParseFailure limitFailure(Token token, String message) {
			return new ParseFailure(failure(token, message).diagnostic, true);
		}

		/**
		 * Uses the code TS_UNSUPPORTED rather than TS_SYNTAX and always throws.
		 */
		final void unsupported(Token token, String message) {
			throw new ParseFailure(new Diagnostic(name, token.line(), token.column(), "TS_UNSUPPORTED", message));
		}

		final void requireTypeScript() {
			if (language == SourceParser.Language.JAVASCRIPT || language == SourceParser.Language.JSX) {
				throw failure(peek(), "TypeScript syntax is not allowed in JavaScript");
			}
		}

		final int start() {
			return peek().range().start();
		}

		final ParsedNode node(String kind, int begin, List<? extends SyntaxNode> children) {
			// The range runs from begin to the end of the last consumed token but never before
			// begin, so a node that consumed nothing has an empty range.
			return new ParsedNode(kind, new SourceRange(begin, last == null ? begin : Math.max(begin, last.range().end())), new ArrayList<>(children), Map.of());
		}

		final ParsedNode node(String kind, int begin, SyntaxNode... children) {
			return node(kind, begin, List.of(children));
		}

		/**
		 * Takes exactly one token, whatever its kind.
		 */
		final ParsedNode leaf(String kind) {
			int begin = start();
			take();
			return node(kind, begin);
		}

		final String text(SyntaxNode node) {
			return source.substring(node.range().start(), node.range().end());
		}

		final void enter() {
			// Callers pair enter with leave in try/finally; the 129th nested enter fails as a
			// limit failure.
			if (depth >= MAX_DEPTH) {
				throw limitFailure(peek(), "Syntax nesting limit exceeded (" + MAX_DEPTH + ")");
			}
			depth++;
		}

		final void leave() {
			depth--;
		}

		final Mark mark() {
			// Captures the lexer position, the lookahead state and the tokens size, so restore can
			// also cut off tokens appended after the mark.
			return new Mark(lexer.checkpoint(), look, last, beforeLook, lookGoal, lookTokenCount, tokens.size());
		}

		final void restore(Mark value) {
			lexer.restore(value.lexer);
			look = value.look;
			last = value.last;
			beforeLook = value.beforeLook;
			lookGoal = value.goal;
			lookTokenCount = value.lookCount;
			tokens.subList(value.tokenCount, tokens.size()).clear();
		}

		/**
		 * Gives a second token of lookahead by consuming one token and rewinding; the peeks still
		 * count against the work budget.
		 */
		final String nextText() {
			Mark m = mark();
			take();
			String text = peek().text();
			restore(m);
			return text;
		}

		final boolean identifier(Token token) {
			// Keywords are accepted unless reserved; strict code adds the strict reserved words,
			// async or module code excludes await, and generators exclude yield, all compared on
			// the spelling from IdentifierRules.
			return (token.kind() == TokenKind.IDENTIFIER || token.kind() == TokenKind.KEYWORD) && !IdentifierRules.RESERVED.contains(IdentifierRules.spelling(token.text())) && (!grammar.strict || !IdentifierRules.STRICT_RESERVED.contains(IdentifierRules.spelling(token.text()))) && (!(grammar.async || grammar.moduleCode) || !IdentifierRules.spelling(token.text()).equals("await")) && (!grammar.generator || !IdentifierRules.spelling(token.text()).equals("yield"));
		}

		final void semicolon() {
			// A missing semicolon is accepted before end of input, before '}', or after a line
			// break.
			if (!eat(";")) {
				if (!end() && !at("}") && !newline()) {
					throw failure(peek(), "Expected semicolon or line terminator");
				}
			}
		}

		final void greater() {
			// A token such as '>>' or '>>=' is split: a one-character '>' is consumed and the rest
			// becomes the lookahead one column to the right.
			Token token = peek();
			if (!token.text().startsWith(">")) {
				throw failure(token, "Expected '>'");
			}
			if (token.text().length() == 1) {
				take();
				return;
			}
			// Split a compound '>' token so that nested type arguments can close one at a time
			Token head = new Token(TokenKind.PUNCTUATION, new SourceRange(token.range().start(), token.range().start() + 1), ">", token.line(), token.column());
			tokens.add(head);
			last = head;
			look = new Token(TokenKind.PUNCTUATION, new SourceRange(token.range().start() + 1, token.range().end()), token.text().substring(1), token.line(), token.column() + 1);
			// With no checkpoint, peek never lexes this synthetic lookahead again, whatever goal
			// it is asked for.
			beforeLook = null;
		}

		/**
		 * Snapshot taken by mark; tokenCount is the length restore cuts the tokens list back to.
		 */
		record Mark(TokenReader.Checkpoint lexer,
		Token look,
		Token last,
		TokenReader.Checkpoint beforeLook,
		TokenReader.Goal goal,
		int lookCount,
		int tokenCount) {
		}
	}
