/*
 * Rewrites each enum declaration into a var plus an immediately invoked function that fills it
 * member by member, and copies the text between enums unchanged. The body is split at top-level
 * commas. Each member takes its value from its initializer, or else counts on from the last
 * integer, and is emitted as one assignment. Line breaks from the removed header and from each
 * member are written again, so the output keeps the line count. For example "enum E { A, B = 5, C
 * }" yields "var E; (function (E) { E[E["A"] = 0] = "A"; E[E["B"] = 5] = "B"; E[E["C"] = 6] = "C";
 * })(E || (E = {}));".
 */
package com.weldaza.tsmodify.typescript.syntax;

/**
 * Legacy path: "enum E { A, B = 5, C = 'c' }" becomes the object that TypeScript builds, with a
 * reverse entry for each numeric member. Each member stays on its line.
 */
public final class TypeScriptEnumTransformer {

    private TypeScriptEnumTransformer() {}

    public static String transformEnums(String source) {
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        StringBuilder out = new StringBuilder();
        // copied is the first source offset not yet written to out.
        int copied = 0;
        for (int index = 0; index < mask.length; index++) {
            if (!TypeScriptSourceScanner.matchesKeyword(mask, index, "enum")) {
                continue;
            }
            int nameStart = TypeScriptSourceScanner.nextNonWhitespace(mask, index + "enum".length());
            int nameEnd = TypeScriptSourceScanner.readIdentifier(mask, nameStart);
            int open = TypeScriptSourceScanner.nextNonWhitespace(mask, nameEnd);
            int close = open < mask.length && mask[open] == '{'
                    ? TypeScriptSourceScanner.findMatching(mask, open, '{', '}') : -1;
            // Skips an "enum" that has no name or no matched body.
            if (nameEnd == nameStart || close < 0) {
                continue;
            }
            // "const" before the keyword goes with it; "export" and "declare" are left to the
            // declaration stripper.
            int start = index;
            int previous = TypeScriptSourceScanner.previousNonWhitespace(mask, index - 1);
            if (TypeScriptSourceScanner.matchesKeywordEndingAt(mask, previous, "const")) {
                start = previous - "const".length() + 1;
            }
            String name = source.substring(nameStart, nameEnd);
            out.append(source, copied, start)
                    .append("var ").append(name).append("; (function (").append(name).append(") {")
                    .append(lineBreaks(source.substring(start, open)));
            String previousMember = null;
            boolean numeric = true;
            // next is the value an uninitialized member takes while the values are still plain
            // integers.
            long next = 0;
            for (String member : TypeScriptSourceScanner.splitTopLevel(source.substring(open + 1, close), ',')) {
                String code = new String(TypeScriptSourceScanner.maskCode(member)).trim();
                if (code.isEmpty()) {
                    // An empty member, such as the one after a trailing comma, adds only its line
                    // breaks.
                    out.append(lineBreaks(member));
                    continue;
                }
                int equals = TypeScriptSourceScanner.findTopLevel(code, '=');
                String key = (equals < 0 ? code : code.substring(0, equals)).trim();
                // Quoted member names are blanked in the mask, so they are read from the text.
                if (key.isEmpty()) {
                    // The name runs from just after the opening quote to the next quote of the
                    // same kind, so "'c-d' = 1" gives the key c-d.
                    key = member.trim().substring(1, member.trim().indexOf(member.trim().charAt(0), 1));
                }
                String quotedKey = "\"" + key + "\"";
                String value;
                String initializer = equals < 0 ? null : valueText(member, member.indexOf('=', member.indexOf(key) + key.length()) + 1);
                if (initializer == null) {
                    // After a non-integer member, counting refers back at run time: C after B =
                    // 'b' gets E["B"] + 1.
                    value = numeric ? Long.toString(next) : name + "[\"" + previousMember + "\"] + 1";
                    next++;
                } else if (initializer.matches("-?\\d+")) {
                    numeric = true;
                    value = initializer;
                    next = Long.parseLong(initializer) + 1;
                } else {
                    numeric = false;
                    value = initializer;
                }
                boolean text = value.startsWith("\"") || value.startsWith("'") || value.startsWith("`");
                // String values get no reverse entry.
                if (text) {
                    out.append(' ').append(name).append('[').append(quotedKey).append("] = ").append(value).append(';');
                } else {
                    out.append(' ').append(name).append('[').append(name).append('[').append(quotedKey)
                            .append("] = ").append(value).append("] = ").append(quotedKey).append(';');
                }
                out.append(lineBreaks(member));
                previousMember = key;
            }
            out.append(" })(").append(name).append(" || (").append(name).append(" = {}));");
            // Copying resumes after the '}', and the loop continues past the body.
            copied = close + 1;
            index = close;
        }
        return out.append(source, copied, source.length()).toString();
    }

    private static String valueText(String member, int start) {
        return TypeScriptSourceScanner.stripLineComments(member.substring(start)).trim();
    }

    private static String lineBreaks(String text) {
        return "\n".repeat((int) text.chars().filter(ch -> ch == '\n').count());
    }
}
