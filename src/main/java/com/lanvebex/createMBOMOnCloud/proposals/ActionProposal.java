/*
 * Holds the state shared by every proposed action on a manufacturing item: the action kind, the
 * product occurrence PIDs it covers, and the target item's PID and virtual ID, all set by the
 * protected constructor that the subclasses call with their own action. After construction,
 * callers append child PIDs, scoped item PIDs and warnings to lists the constructor creates, and
 * may attach a reference attribute map from which the reference type is read. The getters return
 * these live lists and the map itself, so a change made through one getter is seen by every holder
 * of the proposal.
 */
package com.lanvebex.createMBOMOnCloud.proposals;

import com.lanvebex.createMBOMOnCloud.IMfgItemCreateOpennessNew;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ActionProposal implements IMfgItemCreateOpennessNew.IActionProposal {
    private final Action action;
    private final List<String> productOccurrencesList;
    private String targetMfgItemPID = null;
    private String targetMfgItemVirtualID = null;
    private List<String> terminalPrdChildProductPIDs = null;
    private List<String> terminalPrdScopedMfgItemPIDs = null;
    /**
     * Stays null until addTerminalProductRefAttrsInfo is called, so getTerminalPrdRefAttrs can
     * return null.
     */
    private Map<String, Object> terminalPrdRefAttributes = null;
    private List<String> warningMessages = null;
    /**
     * Key looked up in the reference attribute map by getTerminalPrdRefType.
     */
    private static String TYPE = "type";


    protected ActionProposal(Action action, List<String> productOccurrencesList, String targetMfgItemPID, String targetMfgItemVirtualID) {
        this.action = action;
        this.productOccurrencesList = productOccurrencesList;
        this.targetMfgItemPID = targetMfgItemPID;
        this.targetMfgItemVirtualID = targetMfgItemVirtualID;
        // The three lists are created here so the add methods and doesTerminalProductHasChildren
        // never meet null; the attribute map is not created.
        this.terminalPrdChildProductPIDs = new ArrayList<>();
        this.terminalPrdScopedMfgItemPIDs = new ArrayList<>();
        this.warningMessages = new ArrayList<>();
    }

    @Override
    public Action getAction() {
        return this.action;
    }

    @Override
    public List<String> getProductOccurrencesPIDList() {
        return this.productOccurrencesList;
    }

    @Override
    public String getTargetMfgItemPID() {
        return this.targetMfgItemPID;
    }

    @Override
    public String getTargetMfgItemVirtualID() {
        return this.targetMfgItemVirtualID;
    }

    public void addTerminalProductChildrenInfo(List<String> terminalPrdChildProductPIDs) {
        this.terminalPrdChildProductPIDs.addAll(terminalPrdChildProductPIDs);
    }

    public void addTerminalPrdScopedMfgItemPIDsInfo(List<String> terminalPrdScopedMfgItemPIDs) {
        this.terminalPrdScopedMfgItemPIDs.addAll(terminalPrdScopedMfgItemPIDs);
    }

    /**
     * Replaces rather than merges: a second call drops the first map. The caller's map is kept as
     * is, so later changes to it show through the getters.
     */
    public void addTerminalProductRefAttrsInfo(Map<String, Object> terminalPrdRefAttributes) {
        this.terminalPrdRefAttributes = terminalPrdRefAttributes;
    }

    @Override
    public boolean doesTerminalProductHasChildren() {
        // Becomes true as soon as any add call passes a non-empty list; the other add methods do
        // not affect it.
        return ! this.terminalPrdChildProductPIDs.isEmpty();
    }

    @Override
    public List<String> getTerminalPrdChildrenPIDs() {
        return this.terminalPrdChildProductPIDs;
    }

    @Override
    public List<String> getTerminalPrdScopedMfgItemPIDs() {
        return this.terminalPrdScopedMfgItemPIDs;
    }

    @Override
    public Map<String, Object> getTerminalPrdRefAttrs() {
        return this.terminalPrdRefAttributes;
    }

    @Override
    public String getTerminalPrdRefType() {
        // Returns the empty string when no map was attached or it has no "type" key. A key present
        // with a null value returns null, and a non-String value throws ClassCastException.
        String refType = "";
        if(this.terminalPrdRefAttributes != null && this.terminalPrdRefAttributes.containsKey(TYPE)) {
                refType = (String) this.terminalPrdRefAttributes.get(TYPE);
        }
        return refType;
    }

    @Override
    public void addWarningMsgs(String... warningMessages) {
        // List.of throws NullPointerException if any message is null, whereas the List overload
        // below defers to addAll.
        this.warningMessages.addAll(List.of(warningMessages));
    }

    @Override
    public void addWarningMsgs(List<String> warningMessages) {
        this.warningMessages.addAll(warningMessages);
    }

    @Override
    public List<String> getWarningMsgs() {
        return this.warningMessages;
    }
}
