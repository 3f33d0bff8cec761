package com.lanvebex.restWebServicesBase.helpers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers that give unmodifiable results and leave their inputs untouched.
 */
public class ImmutableUtils {

  /**
   * The entries of both maps in one unmodifiable map; on a shared key the second map wins.
   */
  public static <K, V> Map<K, V> mergeMaps(Map<? extends K, ? extends V> first,
      Map<? extends K, ? extends V> second) {
    return Collections.unmodifiableMap(JavaUtils.mergeMaps(LinkedHashMap::new, first, second));
  }
}
