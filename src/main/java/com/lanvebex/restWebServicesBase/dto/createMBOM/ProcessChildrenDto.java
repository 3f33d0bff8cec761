package com.lanvebex.restWebServicesBase.dto.createMBOM;

/**
 * Input of one MBOM creation run: the product root, the MBOM root it goes under, and the run's
 * options.
 */
public class ProcessChildrenDto {

  public String rootPrdRefId;
  public String rootMfgRefId;
  public String topRootMfgItemPID;
  public String mfgItemPrefix;
  /**
   * None, ForLeafChildren or ForAllChildren; None when absent.
   */
  public String scopeCreation;
  public boolean oneDelmiaAggregationMode;
  /**
   * The phantom-node XML config; when absent, 3DSpace gives the phantom conditions.
   */
  public String xmlPhantomNodeConfig;
  public String engConfigFilter;

  public ProcessChildrenDto() {
  }
}
