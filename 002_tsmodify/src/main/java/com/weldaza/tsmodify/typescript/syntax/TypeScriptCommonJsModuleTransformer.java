/*
 * transform scans the mask for import and export keywords at statement starts and copies the
 * source between them unchanged. It replaces each such statement and collects the exported names
 * as it goes. When the scan ends, one getter per collected name is prefixed to the body, all on
 * the first line. The helpers read the mask to find keywords, brackets and statement ends, and the
 * original source to copy string literals exactly.
 */
package com.weldaza.tsmodify.typescript.syntax;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns ES import/export into the CommonJS shape that the module runtime runs: require(spec),
 * exports and module. Specifiers stay as written, for the runtime resolves them, and no file name
 * goes into the output, for the transpile cache is keyed by content. Exports are getters defined
 * on the first line, before the body runs, so a module in an import cycle sees the hoisted
 * functions. Named imports are copied when the import runs; a namespace import reads the current
 * values. Line breaks stay.
 */
public final class TypeScriptCommonJsModuleTransformer {
    /**
     * Prefix of the per-statement module variables: the first statement that needs one gets
     * $tsmodify$import0, the next $tsmodify$import1, and so on.
     */
    private static final String MODULE_VARIABLE = "$tsmodify$import";

    private TypeScriptCommonJsModuleTransformer() {}

    public static String transform(String source) {
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        StringBuilder body = new StringBuilder();
        // Published name to the expression that the getter returns.
        Map<String, String> exported = new LinkedHashMap<>();
        // copied is the source offset up to which text is already in body, and modules counts the
        // module variables emitted so far. The map's insertion order sets the getter order; a name
        // exported twice keeps its first place but takes its last expression.
        int copied = 0;
        int modules = 0;
        for (int index = 0; index < mask.length; index++) {
            boolean isImport = TypeScriptSourceScanner.matchesKeyword(mask, index, "import");
            if (!isImport && !TypeScriptSourceScanner.matchesKeyword(mask, index, "export")) {
                continue;
            }
            int previous = TypeScriptSourceScanner.previousNonWhitespace(mask, index - 1);
            // A keyword right after a dot, as in obj.import, is a property name and is left alone.
            if (previous >= 0 && mask[previous] == '.') {
                continue;
            }
            // import and export are both six characters long, so index + 6 is just past either
            // one.
            int next = TypeScriptSourceScanner.nextNonWhitespace(mask, index + 6);
            // import('./a') becomes Promise.resolve().then(function () { return require('./a');
            // }). A call with no closing ')' is left as written.
            if (isImport && next < mask.length && mask[next] == '(') {
                // import(spec) gives a promise of the module's exports.
                int close = TypeScriptSourceScanner.findMatching(mask, next, '(', ')');
                if (close < 0) {
                    continue;
                }
                body.append(source, copied, index)
                        .append("Promise.resolve().then(function () { return require")
                        .append(source, next, close + 1).append("; })");
                copied = close + 1;
                index = close;
                continue;
            }
            // A keyword that is not at a statement start, or that is followed by '.', as in
            // import.meta, stays as written.
            if (!TypeScriptSourceScanner.isStatementBoundaryBefore(mask, index)
                    || (next < mask.length && mask[next] == '.')) {
                continue;
            }
            body.append(source, copied, index);
            String module = MODULE_VARIABLE + modules;
            int end;
            if (isImport) {
                end = TypeScriptSourceScanner.findStatementEnd(mask, index);
                body.append(importStatement(source, mask, index + "import".length(), end, module));
                modules++;
            } else if (next < mask.length && (mask[next] == '{' || mask[next] == '*')) {
                end = TypeScriptSourceScanner.findStatementEnd(mask, index);
                String required = reexport(source, mask, next, end, module, exported);
                // export { a } without a from clause yields no text and no variable, only map
                // entries, so the counter does not advance.
                if (!required.isEmpty()) {
                    body.append(required);
                    modules++;
                }
            } else if (TypeScriptSourceScanner.matchesKeyword(mask, next, "default")) {
                // Only 'export default ' is removed. A named function or class stays as a
                // declaration, and default reads its name; anything else becomes an assignment, so
                // export default 42 gives exports["default"] = 42.
                end = TypeScriptSourceScanner.nextNonWhitespace(mask, next + "default".length());
                String name = declaredName(source, mask, end);
                if (name == null) {
                    body.append("exports[\"default\"] = ");
                } else {
                    exported.put("default", name);
                }
            } else {
                // A plain exported declaration loses only 'export ', because end is the
                // declaration keyword; its names go to the map.
                end = next;
                exportedDeclaration(source, mask, next, exported);
            }
            // Newlines in the removed span are put back, so a three-line import leaves two line
            // breaks and later lines keep their numbers.
            body.append(lineBreaks(source, index, end));
            copied = end;
            index = end - 1;
        }
        body.append(source, copied, source.length());

        StringBuilder out = new StringBuilder();
        // Example: export const a = 1 leaves const a = 1 in the body and prefixes
        // Object.defineProperty(exports, "a", { enumerable: true, get: function () { return a; }
        // }); to it.
        exported.forEach((name, value) -> out.append("Object.defineProperty(exports, \"").append(name)
                .append("\", { enumerable: true, get: function () { return ").append(value).append("; } }); "));
        return out.append(body).toString();
    }

    /**
     * clause starts after 'import', and from is the first 'from' before end; without one, import
     * './a' becomes require('./a');. Example: import d, { x as y } from 'm' gives var
     * $tsmodify$import0 = require('m'), d = $tsmodify$import0["default"], y =
     * $tsmodify$import0["x"];
     */
    private static String importStatement(String source, char[] mask, int clause, int end, String module) {
        int from = keywordBefore(mask, clause, end, "from");
        String require = "require(" + stringLiteral(source, from < 0 ? clause : from + "from".length()) + ")";
        if (from < 0) {
            return require + ";";
        }
        // One statement, so the printer of the later compile keeps it on one line.
        StringBuilder out = new StringBuilder("var ").append(module).append(" = ").append(require);
        for (String part : TypeScriptSourceScanner.splitTopLevel(new String(mask, clause, from - clause), ',')) {
            String binding = part.trim();
            if (binding.startsWith("*")) {
                out.append(", ").append(binding.substring(binding.indexOf("as") + 2).trim())
                        .append(" = ").append(module);
            } else if (binding.startsWith("{")) {
                for (String specifier : binding.substring(1, binding.lastIndexOf('}')).split(",")) {
                    String[] names = specifier.trim().split("\\s+as\\s+");
                    if (!names[0].isEmpty()) {
                        out.append(", ").append(names[names.length - 1].trim()).append(" = ")
                                .append(module).append("[\"").append(names[0].trim()).append("\"]");
                    }
                }
            } else if (!binding.isEmpty()) {
                out.append(", ").append(binding).append(" = ").append(module).append("[\"default\"]");
            }
        }
        return out.append(';').toString();
    }

    /**
     * clause is at '{' or '*'. export * from 'm' copies every key that m has when the require
     * returns, except default and names already on exports, and copies them as getters. Because
     * this module's own getters are defined on the first line, they take precedence. export * as
     * ns publishes ns as m itself, and export { a as b } publishes b reading m's a, or the local a
     * when there is no from clause.
     */
    private static String reexport(
            String source, char[] mask, int clause, int end, String module, Map<String, String> exported) {
        int from = keywordBefore(mask, clause, end, "from");
        if (mask[clause] == '*') {
            String require = "require(" + stringLiteral(source, from + "from".length()) + ")";
            String clauseText = new String(mask, clause, from - clause).trim();
            if (clauseText.contains("as")) {
                exported.put(clauseText.substring(clauseText.indexOf("as") + 2).trim(), module);
                return "var " + module + " = " + require + ";";
            }
            return "(function (m) { Object.keys(m).forEach(function (k) { if (k !== \"default\""
                    + " && !Object.prototype.hasOwnProperty.call(exports, k)) Object.defineProperty(exports, k,"
                    + " { enumerable: true, get: function () { return m[k]; } }); }); })(" + require + ");";
        }
        int close = TypeScriptSourceScanner.findMatching(mask, clause, '{', '}');
        for (String specifier : new String(mask, clause + 1, close - clause - 1).split(",")) {
            String[] names = specifier.trim().split("\\s+as\\s+");
            if (!names[0].isEmpty()) {
                String local = names[0].trim();
                exported.put(names[names.length - 1].trim(), from < 0 ? local : module + "[\"" + local + "\"]");
            }
        }
        // Only a re-export with a from clause needs a module variable; the empty string tells
        // transform not to advance the counter.
        return from < 0 ? "" : "var " + module + " = require(" + stringLiteral(source, from + "from".length()) + ");";
    }

    /**
     * A function or class publishes its own name. Otherwise the var, let or const declarators are
     * read, and any other form publishes nothing.
     */
    private static void exportedDeclaration(String source, char[] mask, int start, Map<String, String> exported) {
        String name = declaredName(source, mask, start);
        if (name != null) {
            exported.put(name, name);
            return;
        }
        for (String keyword : new String[] {"var", "let", "const"}) {
            if (TypeScriptSourceScanner.matchesKeyword(mask, start, keyword)) {
                int names = TypeScriptSourceScanner.nextNonWhitespace(mask, start + keyword.length());
                int end = TypeScriptSourceScanner.findStatementEnd(mask, names);
                // "export const a = 1, b = 2" exports both; patterns such as "{ a }" are skipped.
                for (String part : TypeScriptSourceScanner.splitTopLevel(source.substring(names, end), ',')) {
                    String declared = identifierAt(part.trim());
                    if (!declared.isEmpty()) {
                        exported.put(declared, declared);
                    }
                }
            }
        }
    }

    /** The name of a function or class declaration at start, or null for any other form. */
    static String declaredName(String source, char[] mask, int start) {
        // A leading async and a generator '*' are both skipped, so export async function* g gives
        // g.
        int keyword = start;
        if (TypeScriptSourceScanner.matchesKeyword(mask, keyword, "async")) {
            keyword = TypeScriptSourceScanner.nextNonWhitespace(mask, keyword + "async".length());
        }
        int after;
        if (TypeScriptSourceScanner.matchesKeyword(mask, keyword, "function")) {
            after = keyword + "function".length();
        } else if (TypeScriptSourceScanner.matchesKeyword(mask, keyword, "class")) {
            after = keyword + "class".length();
        } else {
            return null;
        }
        int name = TypeScriptSourceScanner.nextNonWhitespace(mask, after);
        if (name < mask.length && mask[name] == '*') {
            name = TypeScriptSourceScanner.nextNonWhitespace(mask, name + 1);
        }
        String declared = identifierAt(source.substring(Math.min(name, source.length())));
        // An anonymous class such as class extends Base would read 'extends' as its name. That
        // case, like an empty name, gives null, and the caller then treats the text as an
        // expression.
        return declared.isEmpty() || declared.equals("extends") ? null : declared;
    }

    /**
     * Returns the text up to where readIdentifier stops, which is empty when no identifier starts
     * the text.
     */
    private static String identifierAt(String text) {
        return text.substring(0, TypeScriptSourceScanner.readIdentifier(text.toCharArray(), 0));
    }

    private static int keywordBefore(char[] mask, int start, int end, String keyword) {
        for (int index = start; index < end; index++) {
            if (TypeScriptSourceScanner.matchesKeyword(mask, index, keyword)) {
                return index;
            }
        }
        return -1;
    }

    /** The quoted literal at or after start, as written, escapes included. */
    private static String stringLiteral(String source, int start) {
        // Leading whitespace is skipped in the source. A backslash skips the character after it,
        // so 'a\'b' stays whole, and an unclosed literal runs to the end of the source.
        while (Character.isWhitespace(source.charAt(start))) {
            start++;
        }
        char quote = source.charAt(start);
        int index = start + 1;
        while (index < source.length() && source.charAt(index) != quote) {
            index += source.charAt(index) == '\\' ? 2 : 1;
        }
        return source.substring(start, Math.min(index + 1, source.length()));
    }

    /**
     * Emits one newline per '\n' in the span, so a CRLF span keeps its line count but loses its
     * carriage returns.
     */
    private static String lineBreaks(String source, int start, int end) {
        return "\n".repeat((int) source.substring(start, end).chars().filter(ch -> ch == '\n').count());
    }
}
