/*
 * Runs the TypeScript source passes on small inputs. The stripping, erasure, CommonJS and enum
 * passes must keep the input's line breaks, and the semicolon guard must end only lines that would
 * join the next. The last two tests evaluate pass output in a real Rhino context: one checks which
 * names reach a shared scope, the other that Java can run an arrow callback.
 */
package com.weldaza.tsmodify.typescript.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldaza.tsmodify.typescript.TypeScriptTranspiler;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

class TypeScriptSourcePassesTest {
    @Test
    void strippingKeepsLineBreaks() {
        // Eight line breaks. The check below shows the import and the export list blanked, export
        // dropped from the const, and the default function kept as a void expression.
        String source = "import {\n  a,\n  b\n} from './x'\nexport { a as c }\nexport const d = 1\nexport default function () {}\nf()\n";
        String stripped = TypeScriptDeclarationStripper.stripExportStatements(
            TypeScriptDeclarationStripper.stripImportStatements(source));
        // lines counts only '\n', so blanked statements must leave their line breaks behind.
        assertEquals(lines(source), lines(stripped));
        assertEquals("const d = 1 void function () {} f()", stripped.replaceAll("\\s+", " ").trim());

        // Six of the seven line breaks are inside the two type-only declarations.
        String types = "interface A {\n  x: number\n}\ntype U =\n  | 'a'\n  | 'b'\nconst u = 1\n";
        String erased = TypeScriptDeclarationStripper.removeTypeOnlyDeclarations(types);
        assertEquals(lines(types), lines(erased));
        assertEquals("const u = 1", erased.trim());

        String module = "import d, { e as f } from \"./b\"\nexport * from './q'\nexport function g() {}\n";
        assertEquals(lines(module), lines(TypeScriptCommonJsModuleTransformer.transform(module)));

        // A "//" in an enum member's string is not a comment, so the value keeps its text.
        assertEquals("var E; (function (E) { E[\"U\"] = \"http://x\"; })(E || (E = {}));\n",
            TypeScriptEnumTransformer.transformEnums("enum E { U = \"http://x\" }\n"));
    }

    @Test
    void semicolonGuardEndsOnlyStatementsThatWouldContinue() {
        // Otherwise the next line's ( would make this the call a(b).
        assertEquals("a;\n(b)", TypeScriptAutomaticSemicolonGuard.guard("a\n(b)"));
        // The semicolon goes before the comment, because after // it would be commented out.
        assertEquals("a; // c\n[1].map(f)", TypeScriptAutomaticSemicolonGuard.guard("a // c\n[1].map(f)"));
        // A condition's body, a continued expression and template text are left alone.
        assertEquals("if (x)\n(y)", TypeScriptAutomaticSemicolonGuard.guard("if (x)\n(y)"));
        assertEquals("a +\n(b)", TypeScriptAutomaticSemicolonGuard.guard("a +\n(b)"));
        assertEquals("`a\n(b)`", TypeScriptAutomaticSemicolonGuard.guard("`a\n(b)`"));
    }

    @Test
    void isolatedFilesKeepTopLevelNamesPrivateAndPublishExports() {
        Context context = Context.enter();
        try {
            Scriptable pack = context.initStandardObjects();
            String first = "var secret = 1\nvar shown = 2\nfunction f() { return secret }\nexport { shown as seen }\nexport function g() { return f() }\n";
            String second = "var secret = 10\nvar out = [typeof shown, seen, g(), secret].join()\nexport { out }\n";
            // Both files go into one shared scope in order, a before b, since b reads what a
            // publishes.
            context.evaluateString(pack, strip(TypeScriptFileScopeIsolator.isolate("a.ts", first)), "a.ts", 1, null);
            context.evaluateString(pack, strip(TypeScriptFileScopeIsolator.isolate("b.ts", second)), "b.ts", 1, null);
            // shown was published only as seen, so typeof shown is undefined and seen is 2. g()
            // reaches a's f, which reads a's secret 1. b's own secret is 10.
            assertEquals("undefined,2,1,10", pack.get("out", pack));
            assertEquals(Scriptable.NOT_FOUND, pack.get("secret", pack));
        } finally {
            Context.exit();
        }
    }

    @Test
    void boundArrowCallbacksReachJavaAsPlainFunctions() {
        // Rhino hands a bound function to Thread(String); the adapter's wrapper goes to Thread(Runnable).
        String code = TypeScriptTranspiler.transpileKubeJsModuleBody("a.ts", "new java.lang.Thread(() => { ran = true }).run()\n").code();
        Context context = Context.enter();
        try {
            Scriptable scope = context.initStandardObjects();
            context.evaluateString(scope, code, "a.ts", 1, null);
            // run() calls the callback on this thread, so ran is set before this check.
            assertEquals(Boolean.TRUE, scope.get("ran", scope));
        } finally {
            Context.exit();
        }
    }

    private static String strip(String code) {
        return TypeScriptDeclarationStripper.stripExportStatements(code);
    }

    /**
     * Counts '\n' only; empty text gives 0.
     */
    private static long lines(String text) {
        return text.chars().filter(ch -> ch == '\n').count();
    }
}
