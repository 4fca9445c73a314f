/*
 * The eight patch kinds injectRule switches on: BEFORE, REPLACE and MODIFY_ARGS patch the method
 * head, AFTER and MODIFY_RETURN_VALUE every return, the rest one chosen instruction.
 */
package com.weldaza.tsmodify.kubejs.mixin;

/** Where a rule patches its target method; the display name is the KubeJSMixin method that registers it. */
public enum KubeJsMixinHook {
    BEFORE("before"),
    AFTER("after"),
    MODIFY_ARGS("modifyArgs"),
    MODIFY_RETURN_VALUE("modifyReturnValue"),
    REPLACE("replace"),
    REDIRECT("redirect"),
    MODIFY_ARG("modifyArg"),
    MODIFY_VARIABLE("modifyVariable");

    private final String displayName;

    KubeJsMixinHook(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
