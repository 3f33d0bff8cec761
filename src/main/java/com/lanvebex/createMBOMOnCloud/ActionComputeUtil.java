/*
 * Turns product occurrences into per-occurrence proposals to create, reuse or ignore a
 * manufacturing item, and then into the instantiation actions that are carried out.
 * collectDefaultProposalPreReqs picks a compute-info kind for each occurrence path from how many
 * matching manufacturing items its reference has, and getDefaultProposal turns the infos marked as
 * collected into ActionProposal objects. actionProposalsToDTO and dtoToActionProposals move
 * proposals to and from the three-map ActionProposalsDTO. collectInstantiationPreReqs wraps each
 * proposal again, and getInstantiationActions builds the final MfgItemInstantiationInformationCM
 * per path, turning Create or Reuse into Ignore when the parent work-under status is not valid.
 * Every method is static and works only on its arguments and constants, so no state is shared
 * between calls.
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.createMBOMOnCloud.IMfgItemCreateOpennessNew.IActionProposal;
import com.lanvebex.createMBOMOnCloud.proposals.ActionProposal;
import com.lanvebex.createMBOMOnCloud.proposals.CreateActionProposal;
import com.lanvebex.createMBOMOnCloud.proposals.IgnoreActionProposal;
import com.lanvebex.createMBOMOnCloud.proposals.ProposalComputeInfo;
import com.lanvebex.createMBOMOnCloud.proposals.ProposalComputeInfo.CreateProposalComputeInfo;
import com.lanvebex.createMBOMOnCloud.proposals.ProposalComputeInfo.ProposalComputeInfoBase;
import com.lanvebex.createMBOMOnCloud.proposals.ProposalComputeInfo.ReUseProposalComputeInfo;
import com.lanvebex.createMBOMOnCloud.proposals.ReUseActionProposal;
import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionProposalsDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionProposalsDTO.Create;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionProposalsDTO.Ignore;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionProposalsDTO.ReUse;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessTypeBelonging;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.helpers.Utils;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.ChildrenDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.CreateMode;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.ScopeCreation;
import com.lanvebex.restWebServicesBase.mbomHelpers.MfgItemInstantiationInformationCM;
import com.lanvebex.restWebServicesBase.mbomHelpers.ReportInfo;
import com.lanvebex.restWebServicesBase.utils.CreateMBOMBaseUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.ext.XLogger;

/**
 * Holds no fields. Callers chain the collect and convert methods themselves, passing each result
 * map on as the next input.
 */
public class ActionComputeUtil {

  /**
   * A transform process never gets a scope, whatever the mode. Otherwise None gives false,
   * ForAllChildren gives true, and ForLeafChildren needs either flag. Example: ForLeafChildren
   * with isSubAssyPrd false and isGeneration true gives true. A null scopeCreation throws
   * NullPointerException from the switch, but only when isTransform is false, because the ternary
   * returns before the switch is reached.
   */
  public static boolean shouldCreateScope(ScopeCreation scopeCreation, boolean isSubAssyPrd, boolean isTransform, boolean isGeneration) {
    return (isTransform) ? false
        : switch (scopeCreation) {
          case None -> false;
          case ForLeafChildren -> isSubAssyPrd || isGeneration;
          case ForAllChildren -> true;
        };
  }

  /**
   * Unlike shouldCreateScope, this has no transform veto. ForAllChildren always gives true, and
   * other modes need one of the two flags. When the result would be false, a make-from list or
   * deformation entry still forces true, so isMakeFromOrDeformedPart is called only in that case.
   */
  public static boolean shouldCreateImplement(ScopeCreation scopeCreation, boolean isSubAssyPrd, boolean isGeneration,
      Map<String, String> deformationMap, List<Map<String, String>> listMakeFrom) {
    boolean shouldCreateImplement = scopeCreation == ScopeCreation.ForAllChildren ? true : (isSubAssyPrd || isGeneration);
    if ((shouldCreateImplement == false) && CreateMBOMBaseUtils.isMakeFromOrDeformedPart(listMakeFrom, deformationMap)) shouldCreateImplement = true;
    return shouldCreateImplement;
  }

  /**
   * Each occurrence is classified by how many manufacturing IDs prdRefInfo lists for its
   * reference: more than one is ambiguous, exactly one is reuse, and none is empty. Each info
   * receives the same default virtual ID, built from temporaryIDSuffix. A missing instance or
   * reference mapping throws RuntimeException and stops the whole collection.
   */
  public static Map<String, ProposalComputeInfo.ProposalComputeInfoBase> collectDefaultProposalPreReqs(ChildrenDetails childrenInfo,
      Map<String, List<String>> prdRefInfo, String temporaryIDSuffix, CreateMode defaultCreateMode, ScopeCreation scopeCreation,
      BaseLineState baseLineState) {
    // Each occurrence is a comma-separated path of instance PIDs, and its last element is the
    // instance that the reference lookup uses.
    List<String> travelledOccurrencesInDFSPreOrder = childrenInfo.childrenOccurences();
    Map<String, String> mapOfRefingInstPIDToRefPIDs = childrenInfo.instRefIdMap();

    Map<String, ProposalComputeInfo.ProposalComputeInfoBase> proposalPrereqInfo = new HashMap<>();

    for (String prdChildOcc : travelledOccurrencesInDFSPreOrder) {
      // List.of gives an unmodifiable list, and that list becomes the info's occurrence path.
      List<String> prdOccIDs = List.of(prdChildOcc.split(","));
      String prdInstPID = JavaUtils.getLastElement(prdOccIDs);
      String prdRefPID = JavaUtils.getFromMap(prdInstPID, mapOfRefingInstPIDToRefPIDs)
          .orElseThrow(() -> new RuntimeException("prdInstPID:" + prdInstPID + " not found"));
      List<String> o_MfgIDs = JavaUtils.getFromMap(prdRefPID, prdRefInfo)
          .orElseThrow(() -> new RuntimeException("prdRefPID:" + prdRefPID + " not found"));
      // Depends only on the suffix, so every occurrence in one call gets the same default virtual
      // ID.
      String defaultMfgVirtualID = CreateMBOMConstants.VirtualIDPrefix + temporaryIDSuffix;
      int countMatchingMfgObjects = o_MfgIDs.size();
      ProposalComputeInfoBase proposalComputeInfo = null;
      if (countMatchingMfgObjects > 0) {
        // Several candidates go to the ambiguous info, which also receives baseLineState. The
        // single-candidate reuse info does not take it.
        if (countMatchingMfgObjects > 1) {

          proposalComputeInfo = new ProposalComputeInfo.AmbiguousProposalComputeInfo(prdOccIDs, temporaryIDSuffix, defaultMfgVirtualID,
              o_MfgIDs, baseLineState);
        } else {// countMatchingMfgObjects == 1
          proposalComputeInfo = new ProposalComputeInfo.ReUseProposalComputeInfo(prdOccIDs, temporaryIDSuffix, defaultMfgVirtualID, o_MfgIDs);
        }
      } else {
        // An occurrence with no matching item gets its rules as injected functions. The creation
        // type prefers the deformation map, then the make-from proposal, and only then the create
        // mode combined with the leaf flag.
        var emptyProposalComputeInfo = new ProposalComputeInfo.EmptyProposalComputeInfo(prdOccIDs, prdInstPID, prdRefPID, defaultCreateMode,
            scopeCreation, temporaryIDSuffix, defaultMfgVirtualID);

        // setter injection for context
        emptyProposalComputeInfo.setCreationTypeFunc((mode, isPrdLeaf, makeFromProposal, deformationMap) -> CreateMBOMBaseUtils
            .getCreationTypeBasedOnDeformedItem(deformationMap)
            .or(() -> CreateMBOMBaseUtils.getCreationTypeBasedOnMadeFrom(makeFromProposal))
            .orElseGet(
                () -> CreateMBOMBaseUtils.getCreationTypeBasedOnCreateMode(mode, isPrdLeaf)));
        // In Make mode the scope follows shouldCreateScope, with the transform flag as the veto
        // and the provide flag as isGeneration. In any other mode a scope is wanted unless
        // scopeCreation is None.
        emptyProposalComputeInfo.setNeedToCreateScopeFunc((mode, scopeCreationMode, isPrdLeaf, typeBelonging) -> {

          return mode == CreateMode.Make
              ? shouldCreateScope(scopeCreationMode, isPrdLeaf, typeBelonging.isProcessTransformType,
                  typeBelonging.isProcessProvideType)
              : (scopeCreationMode != CreateMBOMEnums.ScopeCreation.None);
        });
        // Outside Make mode every product counts as a leaf. In Make mode the real leaf flag passes
        // through.
        emptyProposalComputeInfo.setIsPrdLeafFunc((mode, isPrdLeaf) -> mode != CreateMode.Make ? true : isPrdLeaf);
        // Returns the prefix plus the reference PID when a scope or an implement is created, and
        // null otherwise. Two occurrences of one reference therefore get equal virtual IDs.
        emptyProposalComputeInfo.setCreationMfgVirtualIDFunc((isCreateScope, isCreateImplement) -> {
          return (isCreateScope || isCreateImplement) ? CreateMBOMConstants.VirtualIDPrefix + prdRefPID
              : null;
        });
        proposalComputeInfo = emptyProposalComputeInfo;
      }
      // Keyed by the full occurrence path. The HashMap does not keep the traversal's pre-order, so
      // the LinkedHashMaps built from it later keep only this map's iteration order.
      proposalPrereqInfo.put(prdChildOcc, proposalComputeInfo);
    }
    return proposalPrereqInfo;
  }

  /**
   * Produces one proposal per collected info and keeps the input map's iteration order through the
   * LinkedHashMap.
   */
  public static Map<String, IActionProposal> getDefaultProposal(Map<String, ProposalComputeInfo.ProposalComputeInfoBase> proposalPreReqsInfo) {
    Map<String, IActionProposal> defaultProposals = new LinkedHashMap<>();
    for (Map.Entry<String, ProposalComputeInfo.ProposalComputeInfoBase> proposalInfo : proposalPreReqsInfo.entrySet()) {
      String prdChildOcc = proposalInfo.getKey();
      ProposalComputeInfo.ProposalComputeInfoBase collectedProposalInfo = proposalInfo.getValue();
      // Infos not marked as collected get no proposal at all, so their paths are absent from the
      // result.
      if (collectedProposalInfo.isInfoCollected() == false) continue;
      ActionProposal actionProposal = null;

      if (collectedProposalInfo instanceof ProposalComputeInfo.IgnoreProposalComputeInfo ignoreInfo) {
        // Every message from the info is copied one by one before the scoped manufacturing PIDs
        // are attached.
        IgnoreActionProposal ignoredProposal = new IgnoreActionProposal(ignoreInfo.prdOccPath, ignoreInfo.targetProcessPID,
            ignoreInfo.targetMfgItemVirtualID);
        for (String ignoreMessage : ignoreInfo.ignoreMessages) {
          ignoredProposal.addIgnoreMessage(ignoreMessage);
        }
        ignoredProposal.addTerminalPrdScopedMfgItemPIDsInfo(ignoreInfo.scopedMfgPIDs);
        actionProposal = ignoredProposal;
      } else if (collectedProposalInfo instanceof ReUseProposalComputeInfo reuseInfo) {
        List<String> o_scopedMfgPIDsRespectingProcPID = reuseInfo.scopedMfgPIDs;
        // The first scoped PID becomes the item to reuse, and an empty list throws here. The
        // literal true fills the flag that dtoToActionProposals fills from proposedByOOTB.
        String reuseItemPID = JavaUtils.getFirstElementSafe(o_scopedMfgPIDsRespectingProcPID).orElseThrow();
        ReUseActionProposal reuseProposal = new ReUseActionProposal(reuseInfo.prdOccPath, reuseInfo.targetProcessPID,
            reuseInfo.targetMfgItemVirtualID, reuseItemPID, true);
        reuseProposal.addTerminalPrdScopedMfgItemPIDsInfo(o_scopedMfgPIDsRespectingProcPID);
        reuseProposal.addWarningMsgs(reuseInfo.warningMessages);
        actionProposal = reuseProposal;
      } else if (collectedProposalInfo instanceof CreateProposalComputeInfo createInfo) {
        // Passes true for the same flag. The creation type, virtual ID, make-from list and
        // deformed-part map come straight from the info.
        CreateActionProposal createProposal = new CreateActionProposal(createInfo.prdOccPath, createInfo.targetProcessPID,
            createInfo.targetMfgItemVirtualID, createInfo.creationType, createInfo.creationMfgVirtualID, createInfo.engMadeFrom,
            createInfo.deformedPartMap, true);
        actionProposal = createProposal;
      }
      // An info of any type other than these three leaves actionProposal null, so nothing is put
      // for that path.
      if (actionProposal != null) {
        actionProposal.addTerminalProductChildrenInfo(collectedProposalInfo.getTerminalPrdChildrenPIDs());
        actionProposal.addTerminalProductRefAttrsInfo(collectedProposalInfo.getTerminalPrdRefAttrs());
        defaultProposals.put(prdChildOcc, actionProposal);
      }
    }
    return defaultProposals;
  }

  /**
   * Splits proposals into three maps by concrete class, each keyed by occurrence path. A proposal
   * of any other class is dropped silently.
   */
  public static ActionProposalsDTO actionProposalsToDTO(Map<String, IActionProposal> proposals) {
    Map<String, ActionProposalsDTO.Create> createProposals = new HashMap();
    Map<String, ActionProposalsDTO.ReUse> reUseProposals = new HashMap();
    Map<String, ActionProposalsDTO.Ignore> ignoreProposals = new HashMap();

    for (Map.Entry<String, IActionProposal> proposal : proposals.entrySet()) {
      String eachProposalOccID = proposal.getKey();
      IActionProposal eachProposalInstruction = proposal.getValue();
      if (eachProposalInstruction instanceof CreateActionProposal create) {
        List<String> prdOccPIDListRespectingProcPID = create.getProductOccurrencesPIDList();
        String targetMfgItemPID = create.getTargetMfgItemPID();
        String targetMfgItemVirtualID = create.getTargetMfgItemVirtualID();
        String typeToBeCreated = create.getTypeToBeCreated();
        String virtualIDOfTypeToBeCreated = create.getVirtualIDOfTypeToBeCreated();
        List<Map<String, String>> wrappedEngMadeFromProposal = create.getEngMadeFromProposal();
        Map<String, String> deformedPartMap = create.getDeformedPartMap();
        boolean proposedByOOTB = create.getProposedByOOTB();
        var createProposalDTO = new Create(prdOccPIDListRespectingProcPID, targetMfgItemPID, targetMfgItemVirtualID, typeToBeCreated,
            virtualIDOfTypeToBeCreated, wrappedEngMadeFromProposal, deformedPartMap, proposedByOOTB);
        // Optional parts are copied only when present: children when the terminal product has any,
        // scoped PIDs when the list is non-empty, and ref attributes when non-null.
        if (create.doesTerminalProductHasChildren()) createProposalDTO.addTerminalProductChildrenInfo(create.getTerminalPrdChildrenPIDs());
        List<String> o_terminalPrdScopedMfgItemsOID = create.getTerminalPrdScopedMfgItemPIDs();
        if (o_terminalPrdScopedMfgItemsOID.size() > 0) createProposalDTO.addTerminalPrdScopedMfgItemPIDsInfo(o_terminalPrdScopedMfgItemsOID);
        var o_productTerminalRefAttributesAndValues = create.getTerminalPrdRefAttrs();
        if (o_productTerminalRefAttributesAndValues != null)
          createProposalDTO.addTerminalProductRefAttrsInfo(o_productTerminalRefAttributesAndValues);
        createProposals.put(eachProposalOccID, createProposalDTO);

      } else if (eachProposalInstruction instanceof ReUseActionProposal reuse) {
        List<String> prdOccPIDListRespectingProcPID = reuse.getProductOccurrencesPIDList();
        String targetMfgItemPID = reuse.getTargetMfgItemPID();
        String targetMfgItemVirtualID = reuse.getTargetMfgItemVirtualID();
        String targetReUseMfgItemPID = reuse.getPIDOfItemToBeReUsed();
        boolean proposedByOOTB = reuse.getProposedByOOTB();
        List<String> o_terminalPrdScopedMfgItemsOID = reuse.getTerminalPrdScopedMfgItemPIDs();
        // For reuse the scoped PIDs go through the constructor and are not added afterwards, so an
        // empty list is still passed.
        var reuseProposalDTO = new ReUse(prdOccPIDListRespectingProcPID, targetMfgItemPID, targetMfgItemVirtualID, targetReUseMfgItemPID,
            proposedByOOTB, o_terminalPrdScopedMfgItemsOID);
        if (reuse.doesTerminalProductHasChildren()) reuseProposalDTO.addTerminalProductChildrenInfo(reuse.getTerminalPrdChildrenPIDs());
        // Warnings are appended to the DTO's own list rather than passed through a setter.
        reuseProposalDTO.warningMsgs.addAll(reuse.getWarningMsgs());
        var o_productTerminalRefAttributesAndValues = reuse.getTerminalPrdRefAttrs();
        if (o_productTerminalRefAttributesAndValues != null)
          reuseProposalDTO.addTerminalProductRefAttrsInfo(o_productTerminalRefAttributesAndValues);
        reUseProposals.put(eachProposalOccID, reuseProposalDTO);

      } else if (eachProposalInstruction instanceof IgnoreActionProposal ignore) {
        List<String> prdOccPIDListRespectingProcPID = ignore.getProductOccurrencesPIDList();
        String targetMfgItemPID = ignore.getTargetMfgItemPID();
        String targetMfgItemVirtualID = ignore.getTargetMfgItemVirtualID();
        List<String> ignoreMessage = ignore.ignoreMessages;
        List<String> o_terminalPrdScopedMfgItemsOID = ignore.getTerminalPrdScopedMfgItemPIDs();
        // The ignore messages list is handed to the DTO constructor directly.
        var ignoreProposalDTO = new Ignore(prdOccPIDListRespectingProcPID, targetMfgItemPID, targetMfgItemVirtualID, ignoreMessage,
            o_terminalPrdScopedMfgItemsOID);
        if (ignore.doesTerminalProductHasChildren()) ignoreProposalDTO.addTerminalProductChildrenInfo(ignore.getTerminalPrdChildrenPIDs());
        var o_productTerminalRefAttributesAndValues = ignore.getTerminalPrdRefAttrs();
        if (o_productTerminalRefAttributesAndValues != null)
          ignoreProposalDTO.addTerminalProductRefAttrsInfo(o_productTerminalRefAttributesAndValues);
        ignoreProposals.put(eachProposalOccID, ignoreProposalDTO);

      }
    } // for

    return new ActionProposalsDTO(createProposals, reUseProposals, ignoreProposals);
  }

  /**
   * Rebuilds proposals from the three DTO maps into a HashMap, so the order is not kept. If one
   * path appears in several maps, later loops overwrite earlier ones: ignore wins over reuse, and
   * reuse wins over create.
   */
  public static Map<String, IActionProposal> dtoToActionProposals(ActionProposalsDTO dto) {
    Map<String, Create> createProposals = dto.createProposals;
    Map<String, ReUse> reUseProposals = dto.reUseProposals;
    Map<String, Ignore> ignoreProposals = dto.ignoreProposals;
    Map<String, IActionProposal> proposalsFromDTO = new HashMap<>();

    // create
    for (Map.Entry<String, Create> prdOccID_Create_Action : createProposals.entrySet()) {
      String eachProposalOccID = prdOccID_Create_Action.getKey();

      Create createProposal = prdOccID_Create_Action.getValue();
      var create = new CreateActionProposal(createProposal.productOccurrencesList, createProposal.targetMfgItemPID,
          createProposal.targetMfgItemVirtualID, createProposal.createMfgItemType, createProposal.createMfgItemVirtualID,
          createProposal.listEngMadeFrom, createProposal.deformedPartMap, createProposal.proposedByOOTB);
      // The child and scoped lists are dereferenced, so the DTO must carry lists, empty if there
      // is nothing to add. Only the ref attributes may be null.
      if (createProposal.terminalPrdChildProductPIDs.size() > 0) create.addTerminalProductChildrenInfo(createProposal.terminalPrdChildProductPIDs);
      if (createProposal.terminalPrdScopedMfgItemPIDs.size() > 0)
        create.addTerminalPrdScopedMfgItemPIDsInfo(createProposal.terminalPrdScopedMfgItemPIDs);
      if (createProposal.terminalPrdRefAttributes != null) create.addTerminalProductRefAttrsInfo(createProposal.terminalPrdRefAttributes);
      proposalsFromDTO.put(eachProposalOccID, create);
    }
    // reuse
    for (var prdOccID_Reuse_Action : reUseProposals.entrySet()) {
      String eachProposalOccID = prdOccID_Reuse_Action.getKey();
      ReUse reuseProposal = prdOccID_Reuse_Action.getValue();
      ReUseActionProposal reuse = new ReUseActionProposal(reuseProposal.productOccurrencesList, reuseProposal.targetMfgItemPID,
          reuseProposal.targetMfgItemVirtualID, reuseProposal.reUseMfgItemPID, reuseProposal.proposedByOOTB);
      // Scoped PIDs and warnings are added without a size check, unlike the create branch.
      reuse.addTerminalPrdScopedMfgItemPIDsInfo(reuseProposal.terminalPrdScopedMfgItemPIDs);
      reuse.addWarningMsgs(reuseProposal.warningMsgs);
      if (reuseProposal.terminalPrdChildProductPIDs.size() > 0) reuse.addTerminalProductChildrenInfo(reuseProposal.terminalPrdChildProductPIDs);
      if (reuseProposal.terminalPrdRefAttributes != null) reuse.addTerminalProductRefAttrsInfo(reuseProposal.terminalPrdRefAttributes);
      proposalsFromDTO.put(eachProposalOccID, reuse);
    }
    // ignore
    for (var prdOccID_Ignore_Action : ignoreProposals.entrySet()) {
      String eachProposalOccID = prdOccID_Ignore_Action.getKey();
      Ignore ignoreProposal = prdOccID_Ignore_Action.getValue();
      IgnoreActionProposal ignore = new IgnoreActionProposal(ignoreProposal.productOccurrencesList, ignoreProposal.targetMfgItemPID,
          ignoreProposal.targetMfgItemVirtualID);
      ignoreProposal.ignoreMessages.forEach(ignore::addIgnoreMessage);
      ignore.addTerminalPrdScopedMfgItemPIDsInfo(ignoreProposal.terminalPrdScopedMfgItemPIDs);
      // The ignore branch alone accepts a null child list.
      if (ignoreProposal.terminalPrdChildProductPIDs != null && ignoreProposal.terminalPrdChildProductPIDs.size() > 0)
        ignore.addTerminalProductChildrenInfo(ignoreProposal.terminalPrdChildProductPIDs);
      if (ignoreProposal.terminalPrdRefAttributes != null) ignore.addTerminalProductRefAttrsInfo(ignoreProposal.terminalPrdRefAttributes);
      proposalsFromDTO.put(eachProposalOccID, ignore);
    }
    return proposalsFromDTO;
  }

  /**
   * Wraps each proposal in an instantiation compute info keyed by the same path, in input order.
   */
  public static Map<String, InstActionComputeInfo.InstActionComputeInfoBase> collectInstantiationPreReqs(
      Map<String, IActionProposal> initialProposals_Spec4Scope, CreateMode propCreateMode) {

    Map<String, InstActionComputeInfo.InstActionComputeInfoBase> instActionPrereqInfo = new LinkedHashMap<>();

    for (var initProposal_Spec4Scope : initialProposals_Spec4Scope.entrySet()) {
      String prdChildOcc = initProposal_Spec4Scope.getKey();

      IActionProposal actionProposal = initProposal_Spec4Scope.getValue();
      var action = actionProposal.getAction();
      // The cast in each case assumes getAction matches the proposal's class. A mismatch throws
      // ClassCastException.
      InstActionComputeInfo.InstActionComputeInfoBase instActionComputeInfo = switch (action) {
        case CREATE -> {
          CreateActionProposal createActionProposal = (CreateActionProposal) actionProposal;
          // The instance PID is taken from the occurrence path and kept for the later leaf
          // lookup.
          String prdInstPID = Utils.getInstPIDFromOccPath(prdChildOcc);
          yield new InstActionComputeInfo.EmptyInstActionComputeInfo(createActionProposal, prdChildOcc, prdInstPID, propCreateMode);
        }
        case REUSE -> {
          ReUseActionProposal reUseActionProposal = (ReUseActionProposal) actionProposal;
          yield new InstActionComputeInfo.ReUseInstActionComputeInfo(reUseActionProposal, prdChildOcc);
        }
        case IGNORE -> {
          IgnoreActionProposal ignoreActionProposal = (IgnoreActionProposal) actionProposal;
          yield new InstActionComputeInfo.IgnoreInstActionComputeInfo(ignoreActionProposal, prdChildOcc);
        }
        // Any other action gets the occurrence-only info. getInstantiationActions only logs such
        // an entry, and only when isUndefinedAction reports true.
        default -> new InstActionComputeInfo.EmptyInstActionComputeInfo(prdChildOcc);

      };
      instActionPrereqInfo.put(prdChildOcc, instActionComputeInfo);
    }

    return instActionPrereqInfo;
  }

  /**
   * Applies only to Create and Reuse. For a null info or any other action it returns empty, and
   * the caller keeps its info.
   */
  private static Optional<MfgItemInstantiationInformationCM> changeInstantiationActionAsPerWorkUnderStatus(LogContext logContext,
      MfgItemInstantiationInformationCM info, String prdOccPath, Map<String, CreateMBOMEnums.ParentWorkUnderStatus> prdOccPathVsWorkUnderStatus) {
    MfgItemInstantiationInformationCM changedInfo = null;
    if (info != null) {
      CreateMBOMEnums.MfgItemInstantionAction action = info.action();
      if (action == CreateMBOMEnums.MfgItemInstantionAction.Create || action == CreateMBOMEnums.MfgItemInstantionAction.Reuse) {
        String aggregatingMfgItemPID = info.targetMfgItem();
        // A path missing from the status map gives null, which is not isValid. Example: a null
        // status leaves reportMessage empty and still yields Ignore, with an empty error message.
        CreateMBOMEnums.ParentWorkUnderStatus parentWorkUnderStatus = prdOccPathVsWorkUnderStatus.get(prdOccPath);
        if (parentWorkUnderStatus != CreateMBOMEnums.ParentWorkUnderStatus.isValid) {
          String reportMessage = "";
          if (parentWorkUnderStatus == CreateMBOMEnums.ParentWorkUnderStatus.isNotValid_As_InputCA_AggMfgCA_AreDifferernt) {
            reportMessage = "Ignored as Aggregating MfgItem is controlled by different ChangeAction than that was provided in input";
          } else if (parentWorkUnderStatus == CreateMBOMEnums.ParentWorkUnderStatus.isNotValid_As_NoInputCA_ButAggMfgIsControlledByCA) {
            reportMessage = "Ignored as Aggregating MfgItem is controlled by ChangeAction but no ChangeAction was provided in input";
          }
          logContext.println(
              "Changing Action to ignore for " + prdOccPath + " with AggMfgItemPID[" + aggregatingMfgItemPID + "] : " + reportMessage,
              XLogger.Level.DEBUG);
          ReportInfo reOpenChangeActionMessage = new ReportInfo.Builder().addErrorMessage(reportMessage).build();
          // The replacement carries only the Ignore action and the report, so type, target and
          // virtual IDs are dropped.
          changedInfo = MfgItemInstantiationInformationCM.of(CreateMBOMEnums.MfgItemInstantionAction.Ignore).reportInfo(reOpenChangeActionMessage)
              .build();
        }
      }
    }
    return Optional.ofNullable(changedInfo);
  }

  /**
   * Builds the final action per path, in the iteration order of collectedInstPrereqInfo. Paths
   * whose info yields no action are left out.
   */
  public static Map<String, MfgItemInstantiationInformationCM> getInstantiationActions(WebServiceContext4App wsContext,
      Map<String, InstActionComputeInfo.InstActionComputeInfoBase> collectedInstPrereqInfo, ScopeCreation scopeCreation,
      Map<String, ProcessTypeBelonging> classificationAndBelongingInfo, Map<String, Boolean> instPIDvsIsLeaf,
      Map<String, CreateMBOMEnums.ParentWorkUnderStatus> prdOccPathVsWorkUnderStatus) {
    LogContext logContext = wsContext.getLogContext();
    Map<String, MfgItemInstantiationInformationCM> instActions = new LinkedHashMap<>();
    for (Map.Entry<String, InstActionComputeInfo.InstActionComputeInfoBase> prdOccPath_PrereqInstInfo : collectedInstPrereqInfo.entrySet()) {
      String prdChildOcc = prdOccPath_PrereqInstInfo.getKey();
      InstActionComputeInfo.InstActionComputeInfoBase prereqInfo = prdOccPath_PrereqInstInfo.getValue();

      if (prereqInfo instanceof InstActionComputeInfo.EmptyInstActionComputeInfo emptyProposal) {
        // Only CREATE proposals held as CreateActionProposal produce an entry. Any other defined
        // action in an empty info is skipped without logging.
        if (!emptyProposal.isUndefinedAction() && emptyProposal.actionProposal().getAction() == IActionProposal.Action.CREATE) {
          if (emptyProposal.actionProposal() instanceof CreateActionProposal create) {
            // Both lookups need an entry: classificationAndBelongingInfo by occurrence path and
            // the leaf map by instance PID. The Boolean is unboxed and productInfo is
            // dereferenced, so a missing key throws NullPointerException.
            var productInfo = classificationAndBelongingInfo.get(prdChildOcc);
            boolean isPrdLeaf = instPIDvsIsLeaf.get(emptyProposal.prdInstPID());

            boolean createScope = false;// init
            // Example: Make mode, ForLeafChildren, a non-leaf product, no transform and the
            // provide flag set gives a scope. Any mode other than Make always gets one.
            if (emptyProposal.createMode() == CreateMode.Make) {
              // The product's leaf flag goes in as isSubAssyPrd and the provide flag as
              // isGeneration.
              createScope = shouldCreateScope(scopeCreation, isPrdLeaf, productInfo.isProcessTransformType,
                  productInfo.isProcessProvideType);
            } else {
              createScope = true;
            }

            // The process leaf flag is passed as isGeneration, so a leaf process or a leaf
            // product enables the implement even without ForAllChildren.
            boolean createImplement = shouldCreateImplement(scopeCreation, isPrdLeaf, productInfo.isProcessLeaf,
                create.getDeformedPartMap(), create.getEngMadeFromProposal());

            // The type, target and make-from data come from the proposal. The scope and implement
            // flags come from the checks above.
            var builder = MfgItemInstantiationInformationCM.of(CreateMBOMEnums.MfgItemInstantionAction.Create).type(create.getTypeToBeCreated())
                .targetMfgItem(create.getTargetMfgItemPID()).createScope(createScope).createImplement(createImplement)
                .listEngMadeFrom(create.getEngMadeFromProposal()).deformedPartMap(create.getDeformedPartMap());
            String targetMfgItemVirtualID = create.getTargetMfgItemVirtualID();
            // Empty or null virtual IDs are left unset on the builder.
            if (targetMfgItemVirtualID != null && !targetMfgItemVirtualID.isEmpty()) builder.targetMfgVirtualID(targetMfgItemVirtualID);
            String virtualIDOfTypeToBeCreated = create.getVirtualIDOfTypeToBeCreated();
            if (virtualIDOfTypeToBeCreated != null && !virtualIDOfTypeToBeCreated.isEmpty()) builder.virtualID(virtualIDOfTypeToBeCreated);
            builder.bProposedByOOTB(create.getProposedByOOTB());
            MfgItemInstantiationInformationCM collectedInfo = builder.build();

            // The work-under check runs last, so a Create with an invalid parent is replaced whole
            // by an Ignore.
            var alternativeInfo = changeInstantiationActionAsPerWorkUnderStatus(logContext, collectedInfo, prdChildOcc, prdOccPathVsWorkUnderStatus);
            MfgItemInstantiationInformationCM info = alternativeInfo.orElse(collectedInfo);
            instActions.put(prdChildOcc, info);

          }
        } else if (emptyProposal.isUndefinedAction()) {
          // Logged at debug level only, and no action is recorded for the path.
          logContext.println("Unexpected proposal for " + prdChildOcc, XLogger.Level.DEBUG);
        }
      } else if (prereqInfo instanceof InstActionComputeInfo.ReUseInstActionComputeInfo reuseProposal) {
        ReUseActionProposal reuseActionProposal = reuseProposal.reUseActionProposal();
        // a reused item never gets a new scope, only an implement link
        var builder = MfgItemInstantiationInformationCM.of(CreateMBOMEnums.MfgItemInstantionAction.Reuse)
            .reuseReferenceID(reuseActionProposal.getPIDOfItemToBeReUsed()).targetMfgItem(reuseActionProposal.getTargetMfgItemPID())
            .createScope(false).createImplement(true)
            .reportInfo(new ReportInfo.Builder().addWarningMessage(reuseActionProposal.getWarningMsgs()).build());

        // An empty or null virtual ID is not set. The proposal's warnings already went into the
        // report above.
        String targetMfgItemVirtualID = reuseActionProposal.getTargetMfgItemVirtualID();
        if (targetMfgItemVirtualID != null && !targetMfgItemVirtualID.isEmpty()) builder.targetMfgVirtualID(targetMfgItemVirtualID);
        builder.bProposedByOOTB(reuseActionProposal.getProposedByOOTB());

        MfgItemInstantiationInformationCM collectedInfo = builder.build();
        // Reuse goes through the same work-under check as Create.
        var alternativeInfo = changeInstantiationActionAsPerWorkUnderStatus(logContext, collectedInfo, prdChildOcc, prdOccPathVsWorkUnderStatus);
        MfgItemInstantiationInformationCM info = alternativeInfo.orElse(collectedInfo);
        instActions.put(prdChildOcc, info);

      } else if (prereqInfo instanceof InstActionComputeInfo.IgnoreInstActionComputeInfo ignoreProposal) {
        IgnoreActionProposal ignoreActionProposal = ignoreProposal.ignoreActionProposal();
        // Ignore messages become error messages in the report. No work-under check runs here
        // because the action is already Ignore.
        ReportInfo reportInfo = new ReportInfo.Builder().addErrorMessage(ignoreActionProposal.ignoreMessages).build();
        MfgItemInstantiationInformationCM info = MfgItemInstantiationInformationCM.of(CreateMBOMEnums.MfgItemInstantionAction.Ignore)
            .reportInfo(reportInfo).build();
        instActions.put(prdChildOcc, info);

      }
    } // for
    // Paths skipped above are absent, so callers must not expect one entry per input path.
    return instActions;
  }

}
