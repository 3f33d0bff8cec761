/*
 * Groups the actions of one chunk with the run options that instance and link creation needs:
 * aggregation mode, item prefix and link authoring XML.
 */
package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Input of createImplementingMfgItemsAndLinks: the actions of a chunk, with their MBOM references.
 */
public class CreateInstancesAndLinksFromActionsInput {

  /**
   * A LinkedHashMap by default so actions keep insertion order; the full constructor replaces it
   * with the caller's map as is.
   */
  public Map<String, MfgItemInstantiationInformationDTO> instantiationActions = new LinkedHashMap<>();
  public boolean oneDelmiaAggregationMode;
  public String mfgItemPrefix;
  public String xmlLinkAuthoringConfig;

  public CreateInstancesAndLinksFromActionsInput() {
  }

  public CreateInstancesAndLinksFromActionsInput(Map<String, MfgItemInstantiationInformationDTO> instantiationActions,
      boolean oneDelmiaAggregationMode, String mfgItemPrefix, String xmlLinkAuthoringConfig) {
    this.instantiationActions = instantiationActions;
    this.oneDelmiaAggregationMode = oneDelmiaAggregationMode;
    this.mfgItemPrefix = mfgItemPrefix;
    this.xmlLinkAuthoringConfig = xmlLinkAuthoringConfig;
  }
}
