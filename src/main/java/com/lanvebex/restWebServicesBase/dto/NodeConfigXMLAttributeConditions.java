package com.lanvebex.restWebServicesBase.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conditions that make a product node a phantom: attribute name to the values that mark it.
 * A node whose value of any listed attribute is one of that attribute's values is a phantom, and
 * the expansion goes through it to its children.
 */
public class NodeConfigXMLAttributeConditions {

  public Map<String, List<String>> attributeConditions = new HashMap<>();

  public NodeConfigXMLAttributeConditions() {
  }

  public NodeConfigXMLAttributeConditions(Map<String, List<String>> attributeConditions) {
    this.attributeConditions = attributeConditions;
  }
}
