package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Output of createReferencesFromActions: the virtual IDs it resolved, the actions with their MBOM
 * references filled in, the next parents to expand (product occurrence path to the MBOM reference
 * made for it) and the product reference of each occurrence path.
 */
public class CreateRefsOutputDTO {

  public Map<String, String> virtualIDToMBOMRefMap = new LinkedHashMap<>();
  public Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap = new LinkedHashMap<>();
  public Map<String, String> childrenMap = new LinkedHashMap<>();
  public Map<String, String> prdOccPathToRefPIDMap = new LinkedHashMap<>();

  public CreateRefsOutputDTO() {
  }
}
