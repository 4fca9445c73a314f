/*
 * Names the syntax kinds that exist only for type checking and produce no runtime code; erased()
 * tests a kind against both sets, letting analyses skip such subtrees entirely.
 */
package com.weldaza.transpiler.internal.typescript;

import java.util.Set;

public final class TypeOnlySyntax {
    public static final Set<String> DECLARATIONS = Set.of(
            "interfaceDeclaration", "typeAliasDeclaration", "ambientDeclaration",
            "overloadDeclaration", "indexMemberDeclaration");
    public static final Set<String> ERASED = Set.of(
            "typeAnnotation", "typeParameters", "typeArguments", "implementsClause",
            "typeModifier", "typeAssertion", "thisParameter");

    private TypeOnlySyntax() {
    }

    public static boolean erased(String kind) {
        return DECLARATIONS.contains(kind) || ERASED.contains(kind);
    }
}
