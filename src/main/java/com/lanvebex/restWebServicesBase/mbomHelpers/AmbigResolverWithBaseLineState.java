package com.lanvebex.restWebServicesBase.mbomHelpers;

import com.lanvebex.restWebServicesBase.ShortAttribute;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Picks one of several items scoped to a product by their maturity state ("current"): released,
 * else frozen, else in work; among items in the same state, the first created ("originated", an
 * ISO-8601 time), and among those the first listed.
 */
public class AmbigResolverWithBaseLineState {

  private static final ShortAttribute STATE = ShortAttribute.ofName("current");
  private static final ShortAttribute ORIGINATED = ShortAttribute.ofName("originated");

  /**
   * Empty when no item is in one of the three states.
   */
  public Optional<String> getItemPIDAfterResolvingAmbiguity(List<String> scopedMfgPIDs, BaseLineState baseLineState,
      Map<String, Map<ShortAttribute, String>> attributesByPID) {
    for (var state : List.of(baseLineState.released(), baseLineState.frozen(), baseLineState.inWork())) {
      var firstCreated = scopedMfgPIDs.stream()
          .filter(pid -> state.equals(attributeOf(pid, STATE, attributesByPID)))
          .min(Comparator.comparing((String pid) -> attributeOf(pid, ORIGINATED, attributesByPID),
              Comparator.nullsLast(Comparator.naturalOrder())));
      if (firstCreated.isPresent()) {
        return firstCreated;
      }
    }
    return Optional.empty();
  }

  private static String attributeOf(String pid, ShortAttribute attribute,
      Map<String, Map<ShortAttribute, String>> attributesByPID) {
    return attributesByPID.getOrDefault(pid, Map.of()).get(attribute);
  }
}
