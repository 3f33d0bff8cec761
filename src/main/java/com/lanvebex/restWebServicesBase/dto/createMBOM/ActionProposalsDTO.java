/*
 * Holds one level's create, reuse and ignore proposals as plain mutable objects with public fields
 * and no-argument constructors, the shape JSON binding fills. Proposal holds the fields all three
 * kinds share, and each subclass adds its own. A proposal is filled by construction and then added
 * to with the add methods.
 */
package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The proposals for one level, split by kind and keyed by product occurrence path, as they travel
 * to and from the openness computation.
 */
public class ActionProposalsDTO {

  /**
   * The all-arguments constructor replaces these empty maps with the maps it is given, without
   * copying them, so the caller and this object share them.
   */
  public Map<String, Create> createProposals = new HashMap<>();
  public Map<String, ReUse> reUseProposals = new HashMap<>();
  public Map<String, Ignore> ignoreProposals = new HashMap<>();

  public ActionProposalsDTO() {
  }

  public ActionProposalsDTO(Map<String, Create> createProposals, Map<String, ReUse> reUseProposals,
      Map<String, Ignore> ignoreProposals) {
    this.createProposals = createProposals;
    this.reUseProposals = reUseProposals;
    this.ignoreProposals = ignoreProposals;
  }

  /**
   * What every kind carries: the occurrences, the target item and the terminal product's details.
   */
  public abstract static class Proposal {

    public List<String> productOccurrencesList = new ArrayList<>();
    public String targetMfgItemPID;
    public String targetMfgItemVirtualID;
    public List<String> terminalPrdChildProductPIDs = new ArrayList<>();
    public List<String> terminalPrdScopedMfgItemPIDs = new ArrayList<>();
    /**
     * Unlike the lists, it has no initial value and stays null until
     * addTerminalProductRefAttrsInfo is called.
     */
    public Map<String, Object> terminalPrdRefAttributes;
    public List<String> warningMsgs = new ArrayList<>();

    protected Proposal() {
    }

    /**
     * Keeps the given occurrence list itself, not a copy.
     */
    protected Proposal(List<String> productOccurrencesList, String targetMfgItemPID, String targetMfgItemVirtualID) {
      this.productOccurrencesList = productOccurrencesList;
      this.targetMfgItemPID = targetMfgItemPID;
      this.targetMfgItemVirtualID = targetMfgItemVirtualID;
    }

    /**
     * Appends without removing duplicates: calling it twice with [a] leaves [a, a].
     */
    public void addTerminalProductChildrenInfo(List<String> terminalPrdChildProductPIDs) {
      this.terminalPrdChildProductPIDs.addAll(terminalPrdChildProductPIDs);
    }

    public void addTerminalPrdScopedMfgItemPIDsInfo(List<String> terminalPrdScopedMfgItemPIDs) {
      this.terminalPrdScopedMfgItemPIDs.addAll(terminalPrdScopedMfgItemPIDs);
    }

    /**
     * Replaces any earlier map instead of merging into it.
     */
    public void addTerminalProductRefAttrsInfo(Map<String, Object> terminalPrdRefAttributes) {
      this.terminalPrdRefAttributes = terminalPrdRefAttributes;
    }
  }

  public static class Create extends Proposal {

    public String createMfgItemType;
    public String createMfgItemVirtualID;
    /**
     * Neither field has an initial value, so both are null after the no-argument constructor
     * unless set.
     */
    public List<Map<String, String>> listEngMadeFrom;
    public Map<String, String> deformedPartMap;
    public boolean proposedByOOTB;

    public Create() {
    }

    public Create(List<String> productOccurrencesList, String targetMfgItemPID, String targetMfgItemVirtualID,
        String createMfgItemType, String createMfgItemVirtualID, List<Map<String, String>> listEngMadeFrom,
        Map<String, String> deformedPartMap, boolean proposedByOOTB) {
      super(productOccurrencesList, targetMfgItemPID, targetMfgItemVirtualID);
      this.createMfgItemType = createMfgItemType;
      this.createMfgItemVirtualID = createMfgItemVirtualID;
      this.listEngMadeFrom = listEngMadeFrom;
      this.deformedPartMap = deformedPartMap;
      this.proposedByOOTB = proposedByOOTB;
    }
  }

  public static class ReUse extends Proposal {

    public String reUseMfgItemPID;
    public boolean proposedByOOTB;

    public ReUse() {
    }

    public ReUse(List<String> productOccurrencesList, String targetMfgItemPID, String targetMfgItemVirtualID,
        String reUseMfgItemPID, boolean proposedByOOTB, List<String> terminalPrdScopedMfgItemPIDs) {
      super(productOccurrencesList, targetMfgItemPID, targetMfgItemVirtualID);
      this.reUseMfgItemPID = reUseMfgItemPID;
      this.proposedByOOTB = proposedByOOTB;
      // Copies the list, so later calls to addTerminalPrdScopedMfgItemPIDsInfo do not change the
      // caller's list.
      this.terminalPrdScopedMfgItemPIDs = new ArrayList<>(terminalPrdScopedMfgItemPIDs);
    }
  }

  public static class Ignore extends Proposal {

    public List<String> ignoreMessages = new ArrayList<>();

    public Ignore() {
    }

    public Ignore(List<String> productOccurrencesList, String targetMfgItemPID, String targetMfgItemVirtualID,
        List<String> ignoreMessages, List<String> terminalPrdScopedMfgItemPIDs) {
      super(productOccurrencesList, targetMfgItemPID, targetMfgItemVirtualID);
      // Both lists are copied, so the caller's lists stay untouched when this proposal is added
      // to.
      this.ignoreMessages = new ArrayList<>(ignoreMessages);
      this.terminalPrdScopedMfgItemPIDs = new ArrayList<>(terminalPrdScopedMfgItemPIDs);
    }
  }
}
