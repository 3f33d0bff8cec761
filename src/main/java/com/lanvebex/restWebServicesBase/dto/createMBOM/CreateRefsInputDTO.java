package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Input of createReferencesFromActions: the actions of a chunk, in tree order, and the virtual IDs
 * already resolved to MBOM references.
 */
public class CreateRefsInputDTO {

  public Map<String, MfgItemInstantiationInformationDTO> instantiationActions = new LinkedHashMap<>();
  public Map<String, String> virtualIDToMBOMRefMap = new LinkedHashMap<>();
  public String mfgItemPrefix;

  public CreateRefsInputDTO() {
  }

  public CreateRefsInputDTO(Map<String, MfgItemInstantiationInformationDTO> instantiationActions,
      Map<String, String> virtualIDToMBOMRefMap, String mfgItemPrefix) {
    this.instantiationActions = instantiationActions;
    this.virtualIDToMBOMRefMap = virtualIDToMBOMRefMap;
    this.mfgItemPrefix = mfgItemPrefix;
  }
}
