/*
 * Immutable value describing JSX handling. CLASSIC carries factory and fragment names that are
 * checked on creation, while PRESERVE and REJECT carry null names.
 */
package com.weldaza.transpiler;

import java.util.Objects;

public final class JsxOptions {
  private final JsxMode mode;
  private final String factory;
  private final String fragment;

  private JsxOptions(JsxMode mode, String factory, String fragment) {
    this.mode = mode;
    this.factory = factory;
    this.fragment = fragment;
    // Invalid names make the JsxLoweringPass constructor throw IllegalArgumentException, so no
    // CLASSIC instance is built with such names.
    if (mode == JsxMode.CLASSIC) {
      // Validates the factory and fragment names.
      new JsxLoweringPass(factory, fragment);
    }
  }

  public static JsxOptions classic() {
    return classic("React.createElement", "React.Fragment");
  }

  public static JsxOptions classic(String factory, String fragment) {
    return new JsxOptions(JsxMode.CLASSIC, factory, fragment);
  }

  public static JsxOptions preserve() {
    return new JsxOptions(JsxMode.PRESERVE, null, null);
  }

  public static JsxOptions reject() {
    return new JsxOptions(JsxMode.REJECT, null, null);
  }

  public JsxMode mode() {
    return mode;
  }

  public String factory() {
    return factory;
  }

  public String fragment() {
    return fragment;
  }

  @Override
  public boolean equals(Object other) {
    // Equality and hash cover mode and both names, and null names compare equal to each other.
    return other instanceof JsxOptions o && mode == o.mode
        && Objects.equals(factory, o.factory) && Objects.equals(fragment, o.fragment);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mode, factory, fragment);
  }
}
