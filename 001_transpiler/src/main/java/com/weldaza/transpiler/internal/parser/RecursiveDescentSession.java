/*
 * Parse session that hands top-level statement parsing to the grammar facade and then runs two
 * program-wide checks.
 */
package com.weldaza.transpiler.internal.parser;

import com.weldaza.transpiler.syntax.Program;
import com.weldaza.transpiler.syntax.SyntaxNode;

import java.util.List;

final class RecursiveDescentSession extends AbstractParseSession {
    private final GrammarRules.Statements statements;

    RecursiveDescentSession(String name, String source, SourceParser.Language language, boolean moduleCode) {
        super(name, source, language, moduleCode);
        // The grammar is built with this session, so every rule parser reads tokens and reports
        // failures through it.
        this.statements = new RecursiveDescentGrammar(this);
    }

    @Override
    protected List<SyntaxNode> parseStatements() {
        // Top-level statements are parsed outside a block, with directives allowed.
        return statements.statements(false, true);
    }

    @Override
    protected void validate(Program program) {
        // Cover-grammar checks run before the private-name checks, so an error found by the first
        // check is the one reported.
        CoverGrammarValidator.validate(this, program);
        PrivateNames.validate(this, program);
    }
}
