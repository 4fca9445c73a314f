/*
 * Parses variable declarations and binding patterns on top of the shared parse session, delegating
 * type annotations and initializers to the Types and Expressions rules. variables reads an
 * optional await, a declaration keyword and comma-separated declarators; binding recurses through
 * array and object patterns down to bindingIdentifier. Binding names and flags are stored as node
 * attributes through with(...).
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;
import com.weldaza.transpiler.syntax.Token;
import com.weldaza.transpiler.syntax.TokenKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class BindingParser implements GrammarRules.Bindings {
		private final AbstractParseSession context;
		private final GrammarRules.Types types;
		private final GrammarRules.Expressions expressions;

		BindingParser(AbstractParseSession context, GrammarRules.Types types, GrammarRules.Expressions expressions) {
			this.context = context;
			this.types = types;
			this.expressions = expressions;
		}

		@Override
		public ParsedNode variables(boolean statement) {
			int begin = context.start();
			boolean awaited = context.eat("await");
			String kind = context.take().text();
			List<SyntaxNode> children = new ArrayList<>();
			boolean using = kind.equals("using");
			if (awaited && !context.grammar.async) {
				throw context.failure(context.last(), "await using requires an async function");
			}
			do {
				int declarationStart = context.start();
				List<SyntaxNode> declarationChildren = new ArrayList<>();
				declarationChildren.add(using ? bindingIdentifier() : binding());
				// A definite assignment '!' after the name is accepted only in TypeScript.
				if (context.at("!")) {
					context.requireTypeScript();
					declarationChildren.add(context.leaf("typeModifier"));
				}
				if (context.at(":")) declarationChildren.add(types.annotation());
				if (context.eat("=")) declarationChildren.add(expressions.expression(2));
				else if ((kind.equals("const") || using) && !context.grammar.ambientContext && !context.at("in") && !context.at("of")) {
					throw context.failure(context.peek(), "const requires an initializer");
				}
				children.add(context.node("variableDeclaration", declarationStart, declarationChildren));
			} while (context.eat(","));
			if (statement) context.semicolon();
			return context.node("variableStatement", begin, children).with("using", Boolean.toString(using)).with("await", Boolean.toString(awaited));
		}

		@Override
		public ParsedNode binding() {
			// Nested patterns recurse through binding, so the session depth limit also bounds
			// pattern nesting.
			context.enter();
			try {
				int begin = context.start();
				List<SyntaxNode> children = new ArrayList<>();
				if (context.eat("[")) {
					while (!context.at("]")) {
						// The elision leaf consumes the comma itself: for "[a,,b]" the comma after
						// a is eaten by the loop and the second becomes a bindingElision before b.
						if (context.at(",")) {
							children.add(context.leaf("bindingElision"));
							continue;
						}
						int elementStart = context.start();
						boolean rest = context.eat("...");
						List<SyntaxNode> elementChildren = new ArrayList<>();
						elementChildren.add(binding());
						if (context.eat("=")) {
							if (rest) throw context.failure(context.last(), "Rest binding cannot have a default");
							elementChildren.add(expressions.initializer("bindingInitializer"));
						}
						children.add(context.node("bindingElement", elementStart, elementChildren).with("rest", Boolean.toString(rest)));
						// A comma after a rest element fails, so "[...a,]" is rejected.
						if (!context.eat(",")) break;
						if (rest) throw context.failure(context.last(), "Rest binding must be last");
					}
					context.expect("]");
					return context.node("arrayBinding", begin, children);
				}
				if (context.eat("{")) {
					while (!context.at("}")) {
						int propertyStart = context.start();
						boolean rest = context.eat("...");
						List<SyntaxNode> propertyChildren = new ArrayList<>();
						// An object rest takes only a plain identifier, never a nested pattern or
						// default.
						if (rest) {
							propertyChildren.add(bindingIdentifier());
						} else {
							ParsedNode name = propertyName();
							propertyChildren.add(name);
							if (context.eat(":")) {
								propertyChildren.add(binding());
							} else if (identifierToken(name)) {
								propertyChildren.set(0, name.with("bindingName", IdentifierRules.spelling(context.text(name))));
							} else {
								throw context.failure(context.last(), "Invalid shorthand binding");
							}
							if (context.eat("=")) propertyChildren.add(expressions.initializer("bindingInitializer"));
						}
						children.add(context.node(rest ? "restBinding" : "bindingProperty", propertyStart, propertyChildren));
						if (!context.eat(",")) break;
						if (rest) throw context.failure(context.last(), "Rest binding must be last");
					}
					context.expect("}");
					return context.node("objectBinding", begin, children);
				}
				return bindingIdentifier();
			} finally {
				context.leave();
			}
		}

		@Override
		public ParsedNode bindingIdentifier() {
			// Besides identifier checks, strict code rejects eval and arguments as binding names.
			Token token = context.peek();
			if (!context.identifier(token) || context.grammar.strict && Set.of("eval", "arguments").contains(IdentifierRules.spelling(token.text()))) {
				throw context.failure(token, "Invalid binding identifier");
			}
			return context.leaf("identifier").with("bindingName", IdentifierRules.spelling(token.text()));
		}

		@Override
		public ParsedNode identifierName() {
			if (context.peek().kind() != TokenKind.IDENTIFIER && context.peek().kind() != TokenKind.KEYWORD)
				throw context.failure(context.peek(), "Expected identifier name");
			return context.leaf("propertyName");
		}

		@Override
		public ParsedNode propertyName() {
			int begin = context.start();
			if (context.eat("[")) {
				ParsedNode expression = expressions.expression(1);
				context.expect("]");
				return context.node("computedName", begin, expression);
			}
			if (context.at("#")) throw context.failure(context.peek(), "Private names are only allowed in classes");
			if (context.peek().kind() == TokenKind.IDENTIFIER || context.peek().kind() == TokenKind.KEYWORD || context.peek().kind() == TokenKind.STRING || context.peek().kind() == TokenKind.NUMBER)
				return context.leaf("propertyName");
			throw context.failure(context.peek(), "Expected property name");
		}

		@Override
		public boolean identifierToken(ParsedNode name) {
			return name.kind().equals("propertyName") && !context.text(name).startsWith("'") && !context.text(name).startsWith("\"") && !Character.isDigit(context.text(name).charAt(0)) && !IdentifierRules.RESERVED.contains(IdentifierRules.spelling(context.text(name)));
		}
	}
