package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The non-phantom children of a product: their occurrence paths (comma-separated instance PIDs)
 * in pre-order, the reference of each instance, and the tree order of each instance.
 */
public class ChildrenOccurencesDetails {

  public List<String> childrenOccurences = new ArrayList<>();
  public Map<String, String> instRefIdMap = new HashMap<>();
  public Map<String, Double> parsedInstTreeOrderMap = new HashMap<>();

  public ChildrenOccurencesDetails() {
  }

  public ChildrenOccurencesDetails(List<String> childrenOccurences, Map<String, String> instRefIdMap,
      Map<String, Double> parsedInstTreeOrderMap) {
    this.childrenOccurences = childrenOccurences;
    this.instRefIdMap = instRefIdMap;
    this.parsedInstTreeOrderMap = parsedInstTreeOrderMap;
  }
}
