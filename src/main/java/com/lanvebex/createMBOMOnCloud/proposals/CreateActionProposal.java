package com.lanvebex.createMBOMOnCloud.proposals;

import com.lanvebex.createMBOMOnCloud.IMfgItemCreateOpennessNew;

import java.util.List;
import java.util.Map;

/**
 * Proposal to create a new manufacturing item of the given type, with its own virtual ID, under
 * the target item.
 */
public class CreateActionProposal extends ActionProposal implements IMfgItemCreateOpennessNew.ICreateActionProposal {

    /**
     * Type of MfgItem to be created
     */
    private final String createMfgItemType;

    /**
     * Virtual ID of MfgItem to be created
     */
    private final String createMfgItemVirtualID;

    /**
     * List of Eng Made from proposal
     */
    private final List<Map<String , String>> listEngMadeFrom;

    /*
    If deformed part actions then this map holds the map of key as pids of deform part and value as Enventual parent product pid
     */
    private final Map<String, String> deformedPartMap;

    /*
   If backend must've made action
    */
    private final boolean proposedByOOTB;

    /**
     * Constructor to create mfgItem creation proposal
     * @param productOccurrencesList          List of Product Occurrences PID
     * @param targetMfgItemPID                PID of target Manufacturing Item
     * @param targetMfgItemVirtualID          Virtual ID of target Manufacturing Item
     * @param createMfgItemType               Type of Manufacturing Item to be created
     * @param createMfgItemVirtualID          Virtual ID of Manufacturing Item to be created
     */
    public CreateActionProposal(List<String> productOccurrencesList, String targetMfgItemPID,
                                String targetMfgItemVirtualID, String createMfgItemType, String createMfgItemVirtualID) {

        super(Action.CREATE, productOccurrencesList, targetMfgItemPID, targetMfgItemVirtualID);
        this.createMfgItemType = createMfgItemType;
        this.createMfgItemVirtualID = createMfgItemVirtualID;
        // With the short constructor, getEngMadeFromProposal and getDeformedPartMap return null,
        // so callers must handle null. proposedByOOTB is false.
        this.listEngMadeFrom = null;
        this.deformedPartMap = null;
        this.proposedByOOTB = false;
    }

    /**
     * Constructor to create mfgItem creation proposal
     * @param productOccurrencesList          List of Product Occurrences PID
     * @param targetMfgItemPID                PID of target Manufacturing Item
     * @param targetMfgItemVirtualID          Virtual ID of target Manufacturing Item
     * @param createMfgItemType               Type of Manufacturing Item to be created
     * @param createMfgItemVirtualID          Virtual ID of Manufacturing Item to be created
     * @param listEngMadeFrom                 List of Eng Made From proposal
     * @param deformedPartMap                 Deformed part map
     *      If deformed part actions then this map holds the map of key as pids of deform part and value as Enventual parent product pid
     * @param proposedByOOTB                  If backend must have made action
     */
    public CreateActionProposal(List<String> productOccurrencesList, String targetMfgItemPID,
                                String targetMfgItemVirtualID, String createMfgItemType, String createMfgItemVirtualID,
                                List<Map<String , String>> listEngMadeFrom, Map<String, String> deformedPartMap, boolean proposedByOOTB) {

        super(Action.CREATE, productOccurrencesList, targetMfgItemPID, targetMfgItemVirtualID);
        this.createMfgItemType = createMfgItemType;
        this.createMfgItemVirtualID = createMfgItemVirtualID;
        // The list and map are kept by reference, not copied. Changes the caller makes later show
        // through the getters.
        this.listEngMadeFrom = listEngMadeFrom;
        // Keys are deformed part PIDs; each value is the PID of the eventual parent product.
        this.deformedPartMap = deformedPartMap;
        this.proposedByOOTB = proposedByOOTB;
    }

    @Override
    public String getTypeToBeCreated() {
        return this.createMfgItemType;
    }

    @Override
    public String getVirtualIDOfTypeToBeCreated() {
        return this.createMfgItemVirtualID;
    }

    public List<Map<String, String>> getEngMadeFromProposal() {
        return listEngMadeFrom;
    }

    public Map<String, String> getDeformedPartMap() {
        return this.deformedPartMap;
    }

    /**
     * True only when the long constructor was given true.
     */
    public boolean getProposedByOOTB() {
        return proposedByOOTB;
    }

}
