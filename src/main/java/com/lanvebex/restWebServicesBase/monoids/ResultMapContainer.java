package com.lanvebex.restWebServicesBase.monoids;

import java.util.Map;

/**
 * The outcome of MBOM creation per product occurrence path, over all the levels processed.
 */
public record ResultMapContainer(Map<String, Object> resultMap) {

  public static ResultMapContainer empty() {
    return new ResultMapContainer(Map.of());
  }

  public ResultMapContainer combine(ResultMapContainer other) {
    return new ResultMapContainer(MapMonoid.<String, Object>of(resultMap).combine(MapMonoid.of(other.resultMap))
        .toImmutableMap());
  }
}
