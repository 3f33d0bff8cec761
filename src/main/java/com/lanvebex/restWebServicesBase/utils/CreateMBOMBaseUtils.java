package com.lanvebex.restWebServicesBase.utils;

import com.lanvebex.restWebServicesBase.ShortAttribute;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ChildrenOccurencesDetails;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.MfgItemInstantiationInformationCM;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The rules of MBOM creation shared by the requestors.
 */
public class CreateMBOMBaseUtils {

  public static final String LEAF_TYPE = "DELAsmAssemblyModelDisciplines/Provide";
  public static final String ASSEMBLY_TYPE = "DELAsmAssemblyModelDisciplines/CreateAssembly";
  /**
   * The type made for a part made from an engineering raw material.
   */
  public static final String MADE_FROM_TYPE = "DELAsmAssemblyModelDisciplines/CreateMaterial";
  /**
   * Key of the type in the info map of a deformed part.
   */
  public static final String DEFORMED_TYPE_KEY = "MfgDeformedType";

  private static final ShortAttribute TITLE = ShortAttribute.ofName("V_Name");
  private static final ShortAttribute REVISION = ShortAttribute.ofName("revision");

  /**
   * Children of a next parent are returned relative to it; in every scope mode their paths get the
   * parent's occurrence path in front, so that they name occurrences from the root. The root's empty
   * prefix changes nothing.
   */
  public static ChildrenOccurencesDetails prependOccPathPrefixIfRequired(String occPathPrefix,
      ChildrenOccurencesDetails details, CreateMBOMEnums.ScopeCreation scopeCreation) {
    if (occPathPrefix == null || occPathPrefix.isEmpty()) {
      return details;
    }
    var prefixed = details.childrenOccurences.stream().map(occ -> occPathPrefix + "," + occ).toList();
    return new ChildrenOccurencesDetails(prefixed, details.instRefIdMap, details.parsedInstTreeOrderMap);
  }

  /**
   * "title revision" of each PID that has attributes, in the order of the PIDs.
   */
  public static Map<String, String> getRefTitleWithRevision(List<String> pids,
      Map<String, Map<ShortAttribute, String>> attributesByPID) {
    var titles = new LinkedHashMap<String, String>();
    for (var pid : pids) {
      var attributes = attributesByPID.get(pid);
      if (attributes != null) {
        titles.put(pid, (attributes.get(TITLE) + " " + attributes.getOrDefault(REVISION, "")).strip());
      }
    }
    return titles;
  }

  /**
   * The type a deformed part's info map or a made-from entry would make created.
   */
  public static List<String> getPossibleCreationTypes(Map<String, String> deformedInfoOrMadeFrom) {
    return getCreationTypeBasedOnDeformedItem(deformedInfoOrMadeFrom)
        .or(() -> getCreationTypeBasedOnMadeFrom(List.of(deformedInfoOrMadeFrom))).stream().toList();
  }

  public static Optional<String> getCreationTypeBasedOnDeformedItem(Map<String, String> deformationMap) {
    return Optional.ofNullable(deformationMap).map(map -> map.get(DEFORMED_TYPE_KEY));
  }

  public static Optional<String> getCreationTypeBasedOnMadeFrom(List<Map<String, String>> madeFrom) {
    return (madeFrom == null || madeFrom.isEmpty()) ? Optional.empty() : Optional.of(MADE_FROM_TYPE);
  }

  /**
   * In Make mode a leaf product gets the leaf type and any other an assembly; in other modes every
   * product gets the leaf type.
   */
  public static String getCreationTypeBasedOnCreateMode(CreateMBOMEnums.CreateMode createMode, boolean isLeaf) {
    return (createMode != CreateMBOMEnums.CreateMode.Make || isLeaf) ? LEAF_TYPE : ASSEMBLY_TYPE;
  }

  public static boolean isMakeFromOrDeformedPart(List<Map<String, String>> madeFrom, Map<String, String> deformationMap) {
    return (madeFrom != null && !madeFrom.isEmpty()) || (deformationMap != null && !deformationMap.isEmpty());
  }

  /**
   * None when absent; any other text must name a ScopeCreation constant.
   */
  public static CreateMBOMEnums.ScopeCreation parseScopeSelection(String scopeSelection) {
    return (scopeSelection == null || scopeSelection.isBlank()) ? CreateMBOMEnums.ScopeCreation.None
        : CreateMBOMEnums.ScopeCreation.valueOf(scopeSelection.strip());
  }

  public static Map<String, MfgItemInstantiationInformationDTO> instantiationActionsToDTO(
      Map<String, MfgItemInstantiationInformationCM> actions) {
    var dtos = new LinkedHashMap<String, MfgItemInstantiationInformationDTO>();
    actions.forEach((prdOccPath, info) -> {
      var dto = new MfgItemInstantiationInformationDTO();
      dto.action = info.action();
      dto.type = info.type();
      dto.targetMfgItem = info.targetMfgItem();
      dto.targetMfgVirtualID = info.targetMfgVirtualID();
      dto.virtualID = info.virtualID();
      dto.reuseReferenceID = info.reuseReferenceID();
      dto.createScope = info.createScope();
      dto.createImplement = info.createImplement();
      dto.listEngMadeFrom = info.listEngMadeFrom();
      dto.deformedPartMap = info.deformedPartMap();
      dto.bProposedByOOTB = info.bProposedByOOTB();
      dto.errorMessages = info.reportInfo().errorMessages();
      dto.warningMessages = info.reportInfo().warningMessages();
      dtos.put(prdOccPath, dto);
    });
    return dtos;
  }
}
