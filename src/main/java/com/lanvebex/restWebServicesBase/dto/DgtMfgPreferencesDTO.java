package com.lanvebex.restWebServicesBase.dto;

/**
 * The manufacturing preferences of the DM server, as 3DSpace sends them.
 */
public class DgtMfgPreferencesDTO {

  /**
   * The ROW preference: look up made-from links and deformed parts.
   */
  public boolean takeIntoAccountRow;
  public String allowSingleItem;
  public String newMfgItemType;

  public DgtMfgPreferencesDTO() {
  }
}
