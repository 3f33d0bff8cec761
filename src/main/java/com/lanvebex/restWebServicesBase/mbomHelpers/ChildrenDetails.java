package com.lanvebex.restWebServicesBase.mbomHelpers;

import com.lanvebex.restWebServicesBase.dto.createMBOM.ChildrenOccurencesDetails;

import java.util.List;
import java.util.Map;

/**
 * The non-phantom children of a product: occurrence paths in pre-order, the reference of each
 * instance, and the tree order of each instance.
 */
public record ChildrenDetails(List<String> childrenOccurences, Map<String, String> instRefIdMap,
    Map<String, Double> parsedInstTreeOrderMap) {

  public static ChildrenDetails from(ChildrenOccurencesDetails dto) {
    return new ChildrenDetails(dto.childrenOccurences, dto.instRefIdMap, dto.parsedInstTreeOrderMap);
  }

  public ChildrenOccurencesDetails toDto() {
    return new ChildrenOccurencesDetails(childrenOccurences, instRefIdMap, parsedInstTreeOrderMap);
  }
}
