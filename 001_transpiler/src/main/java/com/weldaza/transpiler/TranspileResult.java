package com.weldaza.transpiler;

import java.util.List;
import java.util.Objects;

/** JavaScript text together with deterministic diagnostics. */
public record TranspileResult(String javaScript, List<Diagnostic> diagnostics) {
  /** Copies the diagnostic list and clears unsafe output after any user-facing error. */
  public TranspileResult {
    Objects.requireNonNull(javaScript);
    // List.copyOf makes the list immutable and throws on a null list or a null element.
    diagnostics = List.copyOf(diagnostics);
    if (!diagnostics.isEmpty()) {
      javaScript = "";
    }
  }

  /** Returns true only when no diagnostic was produced. */
  public boolean successful() {
    return diagnostics.isEmpty();
  }
}
