/*
 * Removes module syntax and type-only declarations from TypeScript text by overwriting them in
 * place, so the result keeps the source's length and every later offset and line still lines up.
 * Each pass builds a code mask of the source and walks it looking for a keyword that starts a
 * statement. When it finds one, it works out how far that statement runs and blanks that range in
 * a StringBuilder copy, while the indices keep pointing into the mask. After a match the loop
 * moves past the blanked range. The passes are independent; each takes and returns plain text.
 */
package com.weldaza.tsmodify.typescript.syntax;

/**
 * Blanks module and type-only declarations to spaces. Line breaks stay, so the lines after a
 * stripped statement keep their numbers.
 */
public final class TypeScriptDeclarationStripper {

    private TypeScriptDeclarationStripper() {}

    /** Static imports go; "import(" and "import.meta" are expressions and stay. */
    public static String stripImportStatements(String source) {
        // Every decision reads the mask while every edit goes to the copy; the two stay aligned
        // only because each edit here keeps the length unchanged.
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        StringBuilder out = new StringBuilder(source);
        for (int index = 0; index < mask.length; index++) {
            if (!TypeScriptSourceScanner.matchesKeyword(mask, index, "import")
                    || !TypeScriptSourceScanner.isStatementBoundaryBefore(mask, index)) {
                continue;
            }
            int next = TypeScriptSourceScanner.nextNonWhitespace(mask, index + "import".length());
            // A bare "import" at the very end of the text has next equal to the length and is
            // blanked as a statement.
            if (next < mask.length && (mask[next] == '(' || mask[next] == '.')) {
                continue;
            }
            int end = TypeScriptSourceScanner.findStatementEnd(mask, index);
            TypeScriptSourceScanner.blankRange(out, index, end);
            // The loop's increment then lands on end, the first character after the blanked
            // statement.
            index = end - 1;
        }
        return out.toString();
    }

    /**
     * The SCRIPT compile that follows rejects every module declaration, so each form goes:
     * "export {..}" and "export * .. from" are blanked whole, "export default" before an
     * anonymous value becomes "void", and the keyword alone goes before a declaration.
     */
    public static String stripExportStatements(String source) {
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        StringBuilder out = new StringBuilder(source);
        for (int index = 0; index < mask.length; index++) {
            if (!TypeScriptSourceScanner.matchesKeyword(mask, index, "export")
                    || !TypeScriptSourceScanner.isStatementBoundaryBefore(mask, index)) {
                continue;
            }
            int next = TypeScriptSourceScanner.nextNonWhitespace(mask, index + "export".length());
            // Both "export { a }" and "export * from 'm'" are blanked up to the statement end,
            // including any "from" clause.
            if (next < mask.length && (mask[next] == '{' || mask[next] == '*')) {
                int end = TypeScriptSourceScanner.findStatementEnd(mask, index);
                TypeScriptSourceScanner.blankRange(out, index, end);
                index = end - 1;
            } else if (TypeScriptSourceScanner.matchesKeyword(mask, next, "default")) {
                int value = TypeScriptSourceScanner.nextNonWhitespace(mask, next + "default".length());
                // Blanking runs up to the value's first character, so "export default 42;" becomes
                // 15 spaces followed by "42;".
                TypeScriptSourceScanner.blankRange(out, index, value);
                if (TypeScriptCommonJsModuleTransformer.declaredName(source, mask, value) == null) {
                    // "export default " is at least 15 characters and all of it is now blank, so
                    // writing "void" over the first four keeps the length: "void           42;"
                    // evaluates the value and discards it.
                    out.replace(index, index + "void".length(), "void");
                }
            } else {
                // Only the keyword goes, so "export function f" becomes a plain declaration of f.
                TypeScriptSourceScanner.blankRange(out, index, index + "export".length());
            }
        }
        return out.toString();
    }

    /**
     * Legacy path: interfaces, type aliases and declare statements go, with an "export" before
     * them.
     */
    public static String removeTypeOnlyDeclarations(String source) {
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        StringBuilder out = new StringBuilder(source);
        for (int index = 0; index < mask.length; index++) {
            // A candidate must be a whole word at a statement start, so "mytype" is never matched
            // at its "type".
            if (!TypeScriptSourceScanner.isIdentifierStart(mask[index])
                    || (index > 0 && TypeScriptSourceScanner.isIdentifierPart(mask[index - 1]))
                    || !TypeScriptSourceScanner.isStatementBoundaryBefore(mask, index)) {
                continue;
            }
            int keyword = index;
            if (TypeScriptSourceScanner.matchesKeyword(mask, keyword, "export")) {
                keyword = TypeScriptSourceScanner.nextNonWhitespace(mask, keyword + "export".length());
            }
            // end is -1 when no type-only form starts at keyword; testing against index also
            // covers a leading "export", which is blanked with the declaration.
            int end = typeOnlyDeclarationEnd(source, mask, keyword);
            if (end > index) {
                TypeScriptSourceScanner.blankRange(out, index, end);
                index = end - 1;
            }
        }
        return out.toString();
    }

    private static int typeOnlyDeclarationEnd(String source, char[] mask, int keyword) {
        if (TypeScriptSourceScanner.matchesKeyword(mask, keyword, "declare")) {
            return TypeScriptSourceScanner.findStatementEnd(mask, keyword);
        }
        boolean isInterface = TypeScriptSourceScanner.matchesKeyword(mask, keyword, "interface");
        boolean isType = TypeScriptSourceScanner.matchesKeyword(mask, keyword, "type");
        if (!isInterface && !isType) {
            return -1;
        }
        // "type" or "interface" used as a plain name is not followed by another name.
        int name = TypeScriptSourceScanner.nextNonWhitespace(mask, keyword + (isType ? 4 : 9));
        if (name >= mask.length || !TypeScriptSourceScanner.isIdentifierStart(mask[name])) {
            return -1;
        }
        if (isInterface) {
            // An interface ends just after the '}' that matches its body's '{'; if either cannot
            // be found, -1 is returned and nothing is blanked.
            int body = TypeScriptSourceScanner.findNextTopLevel(mask, name, '{', '{');
            int close = body < 0 ? -1 : TypeScriptSourceScanner.findMatching(mask, body, '{', '}');
            return close < 0 ? -1 : close + 1;
        }
        int end = TypeScriptSourceScanner.findStatementEnd(mask, keyword);
        // A union or intersection may go on over the next lines.
        while (end < mask.length) {
            int last = TypeScriptSourceScanner.previousNonWhitespace(mask, end - 1);
            int next = TypeScriptSourceScanner.nextNonWhitespace(mask, end);
            // The mask blanks a string literal type, so one after the operator closes the line.
            String rest = last < 0 ? "" : source.substring(last + 1, end).trim();
            // A line ending in "=", "|", "&" or "," has more type to come, as in "type A ="
            // followed by "  | B" on the next line.
            boolean open = last >= 0 && "=|&,".indexOf(mask[last]) >= 0 && (rest.isEmpty() || "'\"`".indexOf(rest.charAt(0)) < 0);
            // The statement also goes on when the following text starts with '|' or '&', as in a
            // union written with leading operators.
            if (!open && (next >= mask.length || (mask[next] != '|' && mask[next] != '&'))) {
                break;
            }
            end = TypeScriptSourceScanner.findStatementEnd(mask, end);
        }
        return end;
    }
}
