/*
 * Records, immutably, the action decided for one product occurrence with its type, target, virtual
 * IDs, reuse reference, link flags and messages. Construction goes through Builder: of fixes the
 * action, the fluent setters each set one field and return the same builder, and build copies the
 * current values into a new record. Fields left unset stay null or false, except reportInfo, which
 * starts as a report with no messages.
 */
package com.lanvebex.restWebServicesBase.mbomHelpers;

import java.util.List;
import java.util.Map;

/**
 * The instantiation decided for one occurrence; built with of(action) and the builder's setters.
 */
public record MfgItemInstantiationInformationCM(CreateMBOMEnums.MfgItemInstantionAction action, String type,
    String targetMfgItem, String targetMfgVirtualID, String virtualID, String reuseReferenceID, boolean createScope,
    boolean createImplement, List<Map<String, String>> listEngMadeFrom, Map<String, String> deformedPartMap,
    boolean bProposedByOOTB, ReportInfo reportInfo) {

  public static Builder of(CreateMBOMEnums.MfgItemInstantionAction action) {
    return new Builder(action);
  }

  public static class Builder {

    private final CreateMBOMEnums.MfgItemInstantionAction action;
    private String type;
    private String targetMfgItem;
    private String targetMfgVirtualID;
    private String virtualID;
    private String reuseReferenceID;
    private boolean createScope;
    private boolean createImplement;
    private List<Map<String, String>> listEngMadeFrom;
    private Map<String, String> deformedPartMap;
    private boolean bProposedByOOTB;
    /**
     * Defaults to empty message lists so a built record has a non-null reportInfo unless
     * reportInfo(null) is called.
     */
    private ReportInfo reportInfo = new ReportInfo(List.of(), List.of());

    /**
     * Private, so of is the only way to start a builder, and the action, being final, cannot
     * change afterwards.
     */
    private Builder(CreateMBOMEnums.MfgItemInstantionAction action) {
      this.action = action;
    }

    public Builder type(String type) {
      this.type = type;
      return this;
    }

    public Builder targetMfgItem(String targetMfgItem) {
      this.targetMfgItem = targetMfgItem;
      return this;
    }

    public Builder targetMfgVirtualID(String targetMfgVirtualID) {
      this.targetMfgVirtualID = targetMfgVirtualID;
      return this;
    }

    public Builder virtualID(String virtualID) {
      this.virtualID = virtualID;
      return this;
    }

    public Builder reuseReferenceID(String reuseReferenceID) {
      this.reuseReferenceID = reuseReferenceID;
      return this;
    }

    public Builder createScope(boolean createScope) {
      this.createScope = createScope;
      return this;
    }

    public Builder createImplement(boolean createImplement) {
      this.createImplement = createImplement;
      return this;
    }

    public Builder listEngMadeFrom(List<Map<String, String>> listEngMadeFrom) {
      this.listEngMadeFrom = listEngMadeFrom;
      return this;
    }

    public Builder deformedPartMap(Map<String, String> deformedPartMap) {
      this.deformedPartMap = deformedPartMap;
      return this;
    }

    public Builder bProposedByOOTB(boolean bProposedByOOTB) {
      this.bProposedByOOTB = bProposedByOOTB;
      return this;
    }

    public Builder reportInfo(ReportInfo reportInfo) {
      this.reportInfo = reportInfo;
      return this;
    }

    /**
     * The builder is not reset, so calling build again after more setters gives a second record
     * that shares the lists and maps passed in earlier.
     */
    public MfgItemInstantiationInformationCM build() {
      return new MfgItemInstantiationInformationCM(action, type, targetMfgItem, targetMfgVirtualID, virtualID,
          reuseReferenceID, createScope, createImplement, listEngMadeFrom, deformedPartMap, bProposedByOOTB,
          reportInfo);
    }
  }
}
