package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Output of createImplementingMfgItemsAndLinks: the outcome for each product occurrence path, and
 * the paths whose instance or links could not be created.
 */
public class CreateInstsAndLinksOutputDTO {

  public Map<String, Object> resultMap = new LinkedHashMap<>();
  public List<String> failedPrdOccPathStrList = new ArrayList<>();

  public CreateInstsAndLinksOutputDTO() {
  }
}
