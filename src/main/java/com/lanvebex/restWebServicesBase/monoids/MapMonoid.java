package com.lanvebex.restWebServicesBase.monoids;

import com.lanvebex.restWebServicesBase.helpers.JavaUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An immutable map with empty() as identity and combine as the associative operation: the
 * entries of both, the right side winning on a shared key.
 */
public final class MapMonoid<K, V> {

  private final Map<K, V> map;

  private MapMonoid(Map<K, V> map) {
    this.map = Collections.unmodifiableMap(map);
  }

  public static <K, V> MapMonoid<K, V> of(Map<? extends K, ? extends V> map) {
    return new MapMonoid<>(new LinkedHashMap<>(map));
  }

  public static <K, V> MapMonoid<K, V> empty() {
    return new MapMonoid<>(new LinkedHashMap<>());
  }

  public MapMonoid<K, V> combine(MapMonoid<K, V> other) {
    return new MapMonoid<>(JavaUtils.mergeMaps(LinkedHashMap::new, map, other.map));
  }

  public Map<K, V> toImmutableMap() {
    return map;
  }
}
