/*
 * Bundles what one emission produces: the public transpile result, the compilation artifact behind
 * its text, and the debug artifact, each fixed once by the constructor.
 */
package com.weldaza.transpiler.internal.emit;

import com.weldaza.transpiler.DebugArtifact;
import com.weldaza.transpiler.TranspileResult;
import com.weldaza.transpiler.internal.source.CompilationArtifact;

public final class Emission {
  public final TranspileResult result;
  public final CompilationArtifact artifact;
  public final DebugArtifact debug;

  public Emission(TranspileResult result, CompilationArtifact artifact, DebugArtifact debug) {
    this.result = result;
    this.artifact = artifact;
    this.debug = debug;
  }
}
