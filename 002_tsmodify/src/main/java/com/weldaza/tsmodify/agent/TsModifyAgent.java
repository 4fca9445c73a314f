/*
 * Keeps the Instrumentation that the JVM passes to premain and hands it out through a static
 * accessor.
 */
package com.weldaza.tsmodify.agent;

import java.lang.instrument.Instrumentation;

/**
 * The Java agent of the mod jar (-javaagent). It only keeps the JVM's Instrumentation, which
 * KubeJsMixinRetransform reads by name from the system class loader to retransform classes that
 * were loaded before a script hooked them.
 */
public final class TsModifyAgent {
    /**
     * Declared volatile so other threads see the value premain stores; it stays null until premain
     * runs.
     */
    private static volatile Instrumentation instrumentation;

    private TsModifyAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) {
        TsModifyAgent.instrumentation = instrumentation;
    }

    public static Instrumentation instrumentation() {
        return instrumentation;
    }
}
