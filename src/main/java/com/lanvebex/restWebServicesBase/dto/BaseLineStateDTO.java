package com.lanvebex.restWebServicesBase.dto;

/**
 * The maturity state names that the baseline rules use, as 3DSpace sends them.
 */
public class BaseLineStateDTO {

  public String released;
  public String frozen;
  public String inWork;
  public String obsolete;

  public BaseLineStateDTO() {
  }
}
