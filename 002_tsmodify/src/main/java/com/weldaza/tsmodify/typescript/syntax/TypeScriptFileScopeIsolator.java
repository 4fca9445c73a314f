/*
 * Wraps one script's code in a function called with the caller's this, then appends after the code
 * an assignment onto this for every name the file exports. The export scan walks a code mask and
 * tracks bracket depth, so only top-level statements count. Each top-level "export" is passed to a
 * reader that fills an insertion-ordered map from published name to local name. Brace lists,
 * "async" and generator functions, classes, and var, let and const lists are recognized; other
 * forms publish nothing.
 */
package com.weldaza.tsmodify.typescript.syntax;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * KubeJS runs every script of a pack in one scope, so one file's top-level names would clash with
 * another's. The file runs inside a function instead, opened on its first line so no line moves,
 * and the names it exports are copied onto the pack scope when it ends.
 */
public final class TypeScriptFileScopeIsolator {

    private TypeScriptFileScopeIsolator() {}

    public static String isolate(String fileName, String code) {
        // The opener shares the code's first line, and the line break before the assignments keeps
        // a trailing line comment from swallowing them.
        StringBuilder out = new StringBuilder("(function () {").append(code).append('\n');
        // Published name to local name; "export { a as b }" publishes a as b.
        exportedNames(code).forEach((published, local) ->
                out.append("this[\"").append(published).append("\"] = ").append(local).append("; "));
        // call(this) runs the body with the outer this, which the appended assignments write to;
        // "export { a as b }" ends the output with 'this["b"] = a; }).call(this);'.
        return out.append("}).call(this);").toString();
    }

    private static Map<String, String> exportedNames(String code) {
        char[] mask = TypeScriptSourceScanner.maskCode(code);
        Map<String, String> names = new LinkedHashMap<>();
        int depth = 0;
        for (int index = 0; index < mask.length; index++) {
            char ch = mask[index];
            // Depth is counted on the mask, so brackets inside blanked strings and comments do not
            // shift it.
            if (ch == '{' || ch == '(' || ch == '[') {
                depth++;
            } else if ((ch == '}' || ch == ')' || ch == ']') && depth > 0) {
                depth--;
            } else if (depth == 0 && TypeScriptSourceScanner.matchesKeyword(mask, index, "export")
                    && TypeScriptSourceScanner.isStatementBoundaryBefore(mask, index)) {
                readExport(code, mask, TypeScriptSourceScanner.nextNonWhitespace(mask, index + "export".length()), names);
            }
        }
        return names;
    }

    private static void readExport(String code, char[] mask, int start, Map<String, String> names) {
        if (start >= mask.length) {
            return;
        }
        if (mask[start] == '{') {
            int close = TypeScriptSourceScanner.findMatching(mask, start, '{', '}');
            int from = close < 0 ? -1 : TypeScriptSourceScanner.nextNonWhitespace(mask, close + 1);
            // Re-exports name bindings of another module, which this file does not hold.
            if (close < 0 || TypeScriptSourceScanner.matchesKeyword(mask, from, "from")) {
                return;
            }
            // Each specifier splits at "as": "a as b" maps b to a, "a" maps a to a, and the empty
            // piece after a trailing comma is skipped. A repeated published name overwrites the
            // earlier local name.
            for (String specifier : new String(mask, start + 1, close - start - 1).split(",")) {
                String[] parts = specifier.trim().split("\\s+as\\s+");
                if (!parts[0].isEmpty()) {
                    names.put(parts[parts.length - 1].trim(), parts[0].trim());
                }
            }
            return;
        }
        int keyword = start;
        if (TypeScriptSourceScanner.matchesKeyword(mask, keyword, "async")) {
            keyword = TypeScriptSourceScanner.nextNonWhitespace(mask, keyword + "async".length());
        }
        for (String declaration : new String[] {"function", "class", "var", "let", "const"}) {
            if (!TypeScriptSourceScanner.matchesKeyword(mask, keyword, declaration)) {
                continue;
            }
            int name = TypeScriptSourceScanner.nextNonWhitespace(mask, keyword + declaration.length());
            // For "function* gen" the name is read after the star.
            if (name < mask.length && mask[name] == '*') {
                name = TypeScriptSourceScanner.nextNonWhitespace(mask, name + 1);
            }
            if (!declaration.equals("function") && !declaration.equals("class")) {
                // "export const a = 1, b = 2" publishes both; patterns such as "{ a }" are skipped.
                int end = TypeScriptSourceScanner.findStatementEnd(mask, name);
                for (String part : TypeScriptSourceScanner.splitTopLevel(code.substring(name, end), ',')) {
                    addName(part.trim(), names);
                }
            } else {
                // The identifier at the start of the remaining text is the function or class name.
                addName(code.substring(name), names);
            }
            return;
        }
    }

    private static void addName(String text, Map<String, String> names) {
        char[] chars = text.toCharArray();
        int end = TypeScriptSourceScanner.readIdentifier(chars, 0);
        // A part that does not open with an identifier publishes nothing.
        if (end > 0) {
            names.put(text.substring(0, end), text.substring(0, end));
        }
    }
}
