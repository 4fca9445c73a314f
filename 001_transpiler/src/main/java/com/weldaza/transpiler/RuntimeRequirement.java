/*
 * Immutable pair of a capability name and a fallback flag. equals and hashCode both use the two
 * fields, so equal requirements collapse in sets and maps.
 */
package com.weldaza.transpiler;

import java.util.Objects;

/** A runtime capability required by generated output, and whether a fallback exists for it. */
public final class RuntimeRequirement {
  private final String capability;
  private final boolean fallback;

  public RuntimeRequirement(String capability, boolean fallback) {
    // A null capability is rejected here, so equals and hashCode can dereference it without a
    // check.
    this.capability = Objects.requireNonNull(capability);
    this.fallback = fallback;
  }

  public String capability() { return capability; }
  public boolean hasFallback() { return fallback; }

  @Override public boolean equals(Object o) {
    return o instanceof RuntimeRequirement
        && capability.equals(((RuntimeRequirement) o).capability)
        && fallback == ((RuntimeRequirement) o).fallback;
  }

  @Override public int hashCode() { return Objects.hash(capability, fallback); }
}
