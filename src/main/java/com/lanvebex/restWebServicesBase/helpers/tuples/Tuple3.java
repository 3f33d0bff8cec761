/*
 * Holds three values as components v1, v2 and v3; of infers all types.
 */
package com.lanvebex.restWebServicesBase.helpers.tuples;

/**
 * An immutable triple.
 */
public record Tuple3<A, B, C>(A v1, B v2, C v3) {

  public static <A, B, C> Tuple3<A, B, C> of(A v1, B v2, C v3) {
    return new Tuple3<>(v1, v2, v3);
  }
}
