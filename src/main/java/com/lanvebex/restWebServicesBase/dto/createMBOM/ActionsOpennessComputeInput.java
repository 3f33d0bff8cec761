/*
 * Carries, as public mutable fields, what the openness computation of one level needs: the product
 * and MBOM references being processed, the top MBOM root, the non-phantom children below the
 * product, the phantom conditions, the run's create mode, scope creation and configuration filter,
 * and the default proposals to evaluate.
 */
package com.lanvebex.restWebServicesBase.dto.createMBOM;

import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;

/**
 * Input of the openness computation: the default proposals of one level and their context.
 */
public class ActionsOpennessComputeInput {

  public String prdRefPID;
  public String mbomRefPID;
  public String topRootMfgItemPID;
  public ChildrenOccurencesDetails childrenDetails;
  public NodeConfigXMLAttributeConditions phantomConditions;
  public CreateMBOMEnums.CreateMode createMode;
  public CreateMBOMEnums.ScopeCreation scopeCreation;
  public String engConfigFilter;
  public ActionProposalsDTO proposals;

  public ActionsOpennessComputeInput() {
  }

  /**
   * Stores each argument as given, with no copy or null check, so later changes to the passed
   * children details or proposals show through this object.
   */
  public ActionsOpennessComputeInput(String prdRefPID, String mbomRefPID, String topRootMfgItemPID,
      ChildrenOccurencesDetails childrenDetails, NodeConfigXMLAttributeConditions phantomConditions,
      CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeCreation, String engConfigFilter,
      ActionProposalsDTO proposals) {
    this.prdRefPID = prdRefPID;
    this.mbomRefPID = mbomRefPID;
    this.topRootMfgItemPID = topRootMfgItemPID;
    this.childrenDetails = childrenDetails;
    this.phantomConditions = phantomConditions;
    this.createMode = createMode;
    this.scopeCreation = scopeCreation;
    this.engConfigFilter = engConfigFilter;
    this.proposals = proposals;
  }
}
