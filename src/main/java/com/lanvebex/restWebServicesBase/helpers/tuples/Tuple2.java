/*
 * Holds two values as components v1 and v2; of infers both types.
 */
package com.lanvebex.restWebServicesBase.helpers.tuples;

/**
 * An immutable pair.
 */
public record Tuple2<A, B>(A v1, B v2) {

  public static <A, B> Tuple2<A, B> of(A v1, B v2) {
    return new Tuple2<>(v1, v2);
  }
}
