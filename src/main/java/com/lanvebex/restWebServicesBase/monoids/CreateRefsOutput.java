/*
 * Accumulates the reference-creation outputs of a level's chunks: fromDTO turns a chunk's DTO into
 * a record, and combine merges the four maps pairwise into new unmodifiable maps with the other
 * output winning on shared keys, so folding in chunk order lets later chunks overwrite earlier
 * ones.
 */
package com.lanvebex.restWebServicesBase.monoids;

import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateRefsOutputDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;

import java.util.Map;

/**
 * The outputs of createReferencesFromActions over the chunks of a level, combined map by map.
 */
public record CreateRefsOutput(Map<String, String> virtualIDToMBOMRefMap,
    Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap, Map<String, String> childrenMap,
    Map<String, String> prdOccPathToRefPIDMap) {

  /**
   * The seed of a level: the virtual IDs resolved on earlier levels and nothing else.
   */
  public static CreateRefsOutput emptyWithVirtualIDToMBOMRefMap(Map<String, String> virtualIDToMBOMRefMap) {
    // Map.copyOf detaches the seed from the caller's map and throws NullPointerException on a null
    // key or value.
    return new CreateRefsOutput(Map.copyOf(virtualIDToMBOMRefMap), Map.of(), Map.of(), Map.of());
  }

  public static CreateRefsOutput fromDTO(CreateRefsOutputDTO dto) {
    return new CreateRefsOutput(dto.virtualIDToMBOMRefMap, dto.instantiationActionsMap, dto.childrenMap,
        dto.prdOccPathToRefPIDMap);
  }

  public CreateRefsOutput combine(CreateRefsOutput other) {
    return new CreateRefsOutput(merge(virtualIDToMBOMRefMap, other.virtualIDToMBOMRefMap),
        merge(instantiationActionsMap, other.instantiationActionsMap), merge(childrenMap, other.childrenMap),
        merge(prdOccPathToRefPIDMap, other.prdOccPathToRefPIDMap));
  }

  /**
   * Copies both sides into a LinkedHashMap through MapMonoid, keeping the left entries' order
   * followed by the right's new keys.
   */
  private static <V> Map<String, V> merge(Map<String, V> left, Map<String, V> right) {
    return MapMonoid.<String, V>of(left).combine(MapMonoid.of(right)).toImmutableMap();
  }
}
