package com.lanvebex.restWebServicesBase.dto.createMBOM;

/**
 * The top nodes whose scope link checkAndCreateScopeILLinks checks, and creates when missing: the
 * product root and the MBOM root.
 */
public class SLILCreationDetails {

  public String prdRefPID;
  public String mbomRefPID;

  public SLILCreationDetails() {
  }
}
