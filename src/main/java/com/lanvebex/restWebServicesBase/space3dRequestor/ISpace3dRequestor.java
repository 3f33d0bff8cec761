package com.lanvebex.restWebServicesBase.space3dRequestor;

import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.mbomHelpers.EbomMbomInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Level-by-level MBOM creation: the rules that pass from one level to the next.
 */
public interface ISpace3dRequestor {

  /**
   * The next parents to expand, in the order of childrenMap (product occurrence path to the MBOM
   * reference made for it), each with its product reference. A path with no product reference is
   * left out.
   */
  default List<EbomMbomInfo> getNextParentsEbomMbomInfos(Map<String, String> childrenMap,
      Map<String, String> prdOccPathToRefPIDMap) {
    var infos = new ArrayList<EbomMbomInfo>();
    childrenMap.forEach((prdOccPath, mbomRefPID) -> {
      var prdRefPID = prdOccPathToRefPIDMap.get(prdOccPath);
      if (prdRefPID != null) {
        infos.add(new EbomMbomInfo(prdOccPath, prdRefPID, mbomRefPID));
      }
    });
    return infos;
  }

  /**
   * The actions less those at or below an occurrence path whose creation failed, in their order.
   */
  default Map<String, MfgItemInstantiationInformationDTO> removeNextActionsOfFailed(
      Map<String, MfgItemInstantiationInformationDTO> nextActions, List<String> failedPrdOccPathStrList) {
    var kept = new LinkedHashMap<String, MfgItemInstantiationInformationDTO>();
    nextActions.forEach((prdOccPath, action) -> {
      if (failedPrdOccPathStrList.stream()
          .noneMatch(failed -> prdOccPath.equals(failed) || prdOccPath.startsWith(failed + ","))) {
        kept.put(prdOccPath, action);
      }
    });
    return kept;
  }
}
