package com.lanvebex.restWebServicesBase.utils;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders occurrence paths by the tree order of their instances, level by level from the top: the
 * first instance whose order differs decides, and a path comes before the paths below it. An
 * instance with no known order comes after those with one.
 */
public class OccPathComparatorByTreeOrder implements Comparator<String[]> {

  private final Map<String, Double> instTreeOrder;

  public OccPathComparatorByTreeOrder(Map<String, Double> instTreeOrder) {
    this.instTreeOrder = instTreeOrder;
  }

  @Override
  public int compare(String[] left, String[] right) {
    for (int i = 0; i < Math.min(left.length, right.length); i++) {
      int byOrder = Double.compare(orderOf(left[i]), orderOf(right[i]));
      if (byOrder != 0) {
        return byOrder;
      }
    }
    return Integer.compare(left.length, right.length);
  }

  private double orderOf(String instPID) {
    return instTreeOrder.getOrDefault(instPID, Double.MAX_VALUE);
  }
}
