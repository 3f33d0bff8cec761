package com.lanvebex.restWebServicesBase.helpers;

/**
 * A function of four arguments.
 */
@FunctionalInterface
public interface QuadFunction<A, B, C, D, R> {

  R apply(A a, B b, C c, D d);
}
