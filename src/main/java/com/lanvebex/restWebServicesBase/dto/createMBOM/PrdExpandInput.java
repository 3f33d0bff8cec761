package com.lanvebex.restWebServicesBase.dto.createMBOM;

import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;

/**
 * Input of expandTillNonPhantom: the product reference to expand, the phantom conditions and the
 * engineering configuration filter.
 */
public class PrdExpandInput {

  public String prdRefPID;
  public NodeConfigXMLAttributeConditions phantomConditions;
  public String engConfigFilter;

  public PrdExpandInput() {
  }

  public PrdExpandInput(String prdRefPID, NodeConfigXMLAttributeConditions phantomConditions, String engConfigFilter) {
    this.prdRefPID = prdRefPID;
    this.phantomConditions = phantomConditions;
    this.engConfigFilter = engConfigFilter;
  }
}
