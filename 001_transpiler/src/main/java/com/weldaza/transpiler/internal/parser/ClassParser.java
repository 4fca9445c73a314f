/*
 * Parses class declarations, class expressions and their members. classDeclaration makes the whole
 * class strict, restoring the outer setting in finally, then reads decorators, an optional
 * abstract, the name, type parameters, extends and implements, and loops over members until '}'.
 * classMember reads modifiers and then chooses among a static block, an index signature, a method,
 * constructor or overload, and a property, using mark/restore and nextText as extra lookahead. The
 * grammar async and generator flags are set for each method and restored afterwards.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class ClassParser implements GrammarRules.Classes {
	private final AbstractParseSession context;
	private final GrammarRules.Statements statements;
	private final GrammarRules.Bindings bindings;
	private final GrammarRules.Functions functions;
	private final GrammarRules.Types types;
	private final GrammarRules.Expressions expressions;
	/**
	 * TypeScript-only modifiers; static and async are handled separately because they are allowed
	 * in JavaScript.
	 */
	private static final Set<String> MODIFIERS = Set.of("public", "private", "protected", "readonly", "abstract", "declare", "override");

	ClassParser(AbstractParseSession context, GrammarRules.Statements statements, GrammarRules.Bindings bindings, GrammarRules.Functions functions, GrammarRules.Types types, GrammarRules.Expressions expressions) {
		this.context = context;
		this.statements = statements;
		this.bindings = bindings;
		this.functions = functions;
		this.types = types;
		this.expressions = expressions;
	}

	@Override
	public ParsedNode classDeclaration(boolean expression) {
		int begin = context.start();
		List<SyntaxNode> children = new ArrayList<>();
		children.addAll(DecoratorParser.parse(context, expressions, types));
		boolean strict = context.grammar.strict;
		context.grammar.strict = true;
		try {
			if (context.at("abstract")) {
				context.requireTypeScript();
				children.add(context.leaf("typeModifier"));
			}
			context.expect("class");
			// The name may be omitted only in a class expression; a declaration that goes straight
			// to '{', extends, implements or '<' fails.
			if (!context.at("{") && !context.at("extends") && !context.at("implements") && !context.at("<"))
				children.add(bindings.bindingIdentifier());
			else if (!expression)
				throw context.failure(context.peek(), "Class declaration requires a name");
			if (context.at("<")) children.add(types.typeParameters());
			boolean derived = context.eat("extends");
			if (derived) children.add(expressions.expression(17));
			if (context.at("implements")) {
				context.requireTypeScript();
				int implementsStart = context.start();
				context.take();
				List<SyntaxNode> implemented = new ArrayList<>();
				do implemented.add(types.type(0)); while (context.eat(","));
				children.add(context.node("implementsClause", implementsStart, implemented));
			}
			context.expect("{");
			boolean constructor = false;
			// Stray ';' between members are skipped; a second constructorDeclaration fails, while
			// bodiless overloads have their own kind and are not counted.
			while (!context.at("}")) {
				if (context.eat(";")) continue;
				ParsedNode member = classMember(derived);
				if (member.kind().equals("constructorDeclaration")) {
					if (constructor)
						throw context.failure(context.last(), "Duplicate constructor implementation");
					constructor = true;
				}
				children.add(member);
			}
			context.expect("}");
			return context.node(expression ? "classExpression" : "classDeclaration", begin, children)
					.with("derived", Boolean.toString(derived));
		} finally {
			context.grammar.strict = strict;
		}
	}

	private ParsedNode classMember(boolean derived) {
		int begin = context.start();
		List<SyntaxNode> children = new ArrayList<>();
		boolean ambient = false;
		boolean isStatic = false, async = false;
		children.addAll(DecoratorParser.parse(context, expressions, types));
		// A modifier word followed by one of the listed tokens is the member name instead, so
		// "static()" is a method named static and "readonly: string" a property named readonly.
		while (MODIFIERS.contains(context.peek().text()) || context.at("static") || context.at("async")) {
			String next = context.nextText();
			if (Set.of("(", ":", "=", ";", "?", "!", "}", "<").contains(next)) break;
			if (context.at("static")) {
				isStatic = true;
				context.take();
			} else if (context.at("async")) {
				async = true;
				context.take();
				// A line break after async is rejected here rather than treating async as a
				// property name.
				if (context.newline()) throw context.failure(context.peek(), "Line terminator after async");
			} else {
				context.requireTypeScript();
				// abstract and declare make the member ambient, which forbids a method body and
				// turns a property into an ambientDeclaration.
				ambient |= context.at("abstract") || context.at("declare");
				children.add(context.leaf("typeModifier"));
			}
		}
		if (isStatic && context.at("{")) {
			children.add(statements.block(false));
			return context.node("staticBlock", begin, children);
		}
		// '[' followed by an identifier and ':' marks an index signature; the mark/restore peek
		// leaves the tokens untouched so a computed name can still be parsed.
		if (context.at("[")) {
			AbstractParseSession.Mark m = context.mark();
			context.take();
			boolean indexSignature = context.identifier(context.peek()) && context.nextText().equals(":");
			context.restore(m);
			if (indexSignature) {
				context.requireTypeScript();
				children.add(types.indexSignature());
				context.semicolon();
				return context.node("indexMemberDeclaration", begin, children);
			}
		}
		// As with modifiers, 'accessor', 'get' and 'set' are plain member names when followed by
		// '(', ':', '=', ';', '?', '!', '}' or '<'.
		boolean autoAccessor = context.at("accessor") && !Set.of("(", ":", "=", ";", "?", "!", "}", "<").contains(context.nextText());
		if (autoAccessor) children.add(context.leaf("accessorModifier"));
		boolean generator = context.eat("*");
		String accessor = "";
		if ((context.at("get") || context.at("set")) && !Set.of("(", ":", "=", ";", "?", "!", "}", "<").contains(context.nextText()))
			accessor = context.take().text();
		// A '#' name goes to PrivateNames, since propertyName rejects it outside classes.
		ParsedNode name = context.at("#") ? PrivateNames.parse(context) : bindings.propertyName();
		children.add(name);
		if (context.at("?") || context.at("!")) {
			context.requireTypeScript();
			children.add(context.leaf("typeModifier"));
		}
		boolean constructor = context.text(name).equals("constructor") && !isStatic && accessor.isEmpty();
		if (context.at("<")) children.add(types.typeParameters());
		// async and generator are set only for this method, so its parameters and body see the
		// right flags and the class body does not.
		if (context.at("(")) {
			boolean oldAsync = context.grammar.async;
			boolean oldGenerator = context.grammar.generator;
			context.grammar.async = async;
			context.grammar.generator = generator;
			try {
				ParsedNode parameters = functions.parameters(constructor);
				children.add(parameters);
				functions.checkAccessor(accessor, parameters);
				if (context.at(":")) children.add(types.annotation());
				// A method without a body is a TypeScript overload signature ended by a semicolon.
				if (!context.at("{")) {
					context.requireTypeScript();
					context.semicolon();
					return context.node("overloadDeclaration", begin, children);
				}
				if (ambient) {
					context.unsupported(context.peek(), accessor.isEmpty() ? "An abstract/declare method cannot have an implementation." : "Abstract/declare accessors with bodies are not supported.");
				}
				children.add(functions.functionBody(parameters, true, false));
				return context.node(constructor ? "constructorDeclaration" : "methodDeclaration", begin, children)
						.with("derived", Boolean.toString(derived))
						.with("static", Boolean.toString(isStatic))
						.with("async", Boolean.toString(async))
						.with("generator", Boolean.toString(generator))
						.with("accessor", accessor);
			} finally {
				context.grammar.async = oldAsync;
				context.grammar.generator = oldGenerator;
			}
		}
		// Without a parameter list the member is a property, unless get, set or '*' was seen,
		// which fails below.
		if (accessor.isEmpty() && !generator) {
			if (context.at(":")) children.add(types.annotation());
			if (context.eat("=")) children.add(expressions.expression(2));
			context.semicolon();
			return context.node(ambient ? "ambientDeclaration" : "propertyDeclaration", begin, children)
					.with("static", Boolean.toString(isStatic))
					.with("autoAccessor", Boolean.toString(autoAccessor));
		}
		throw context.failure(context.peek(), "Method requires a parameter list");
	}
}
