package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.ArrayList;
import java.util.List;

/**
 * Input of getScopedMfgPIDsWithoutObsoleteState: the product references, and the identifier the
 * requestor passes, the obsolete state name, whose items are left out.
 */
public class ScopedMfgPIDsWithoutObsoleteStateInputDTO {

  public List<String> instanceRefIds = new ArrayList<>();
  public String requestorMfgIdentifier;

  public ScopedMfgPIDsWithoutObsoleteStateInputDTO() {
  }

  public ScopedMfgPIDsWithoutObsoleteStateInputDTO(List<String> instanceRefIds, String requestorMfgIdentifier) {
    this.instanceRefIds = instanceRefIds;
    this.requestorMfgIdentifier = requestorMfgIdentifier;
  }
}
