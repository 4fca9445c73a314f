/*
 * Unchecked and holding a message only; no constructor takes a cause.
 */
package com.weldaza.tsmodify.kubejs.mixin;

/** A class handed to the KubeJS mixin injector cannot be rewritten as asked. */
public class KubeJsMixinTransformationException extends RuntimeException {
    public KubeJsMixinTransformationException(String message) {
        super(message);
    }
}
