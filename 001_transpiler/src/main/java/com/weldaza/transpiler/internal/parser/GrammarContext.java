/*
 * Holds the mutable flags, counters and label sets that grammar rules read and adjust while
 * parsing, with copy and restore for taking and reapplying snapshots of that state.
 */
package com.weldaza.transpiler.internal.parser;

import java.util.HashSet;
import java.util.Set;

final class GrammarContext {
    final boolean moduleCode;
    boolean strict;
    boolean module;
    boolean async;
    boolean generator;
    boolean ambientContext;
    boolean allowIn = true;
    int functionDepth;
    int loops;
    int switches;
    int namespaceBodyDepth;
    final Set<String> labels = new HashSet<>();
    final Set<String> iterationLabels = new HashSet<>();

    GrammarContext copy() {
        var copy = new GrammarContext(moduleCode);
        copy.restore(this);
        return copy;
    }

    /**
     * Copies every field except the final moduleCode; the label sets are final too, so they are
     * cleared and refilled rather than replaced.
     */
    void restore(GrammarContext other) {
        strict = other.strict;
        module = other.module;
        async = other.async;
        generator = other.generator;
        ambientContext = other.ambientContext;
        allowIn = other.allowIn;
        functionDepth = other.functionDepth;
        loops = other.loops;
        switches = other.switches;
        namespaceBodyDepth = other.namespaceBodyDepth;
        labels.clear();
        labels.addAll(other.labels);
        iterationLabels.clear();
        iterationLabels.addAll(other.iterationLabels);
    }

    /**
     * strict starts true exactly when the code is module code.
     */
    GrammarContext(boolean moduleCode) {
        this.moduleCode = moduleCode;
        strict = moduleCode;
    }
}
