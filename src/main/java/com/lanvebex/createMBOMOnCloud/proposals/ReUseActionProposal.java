package com.lanvebex.createMBOMOnCloud.proposals;

import com.lanvebex.createMBOMOnCloud.IMfgItemCreateOpennessNew;

import java.util.List;

/**
 * Proposal to reuse an existing manufacturing item, given by its PID, under the target item
 * instead of creating one.
 */
public class ReUseActionProposal extends ActionProposal implements IMfgItemCreateOpennessNew.IReUseActionProposal {

    /**
     * PID of Mfg Item Reuse
     */
    private final String reUseMfgItemPID;

    /**
     *If backend must have made action
     */
    private final boolean proposedByOOTB;

    /**
     * Constructor to create proposal of type reUse
     * @param productOccurrencesList          List of Product Occurrences PID
     * @param targetMfgItemPID                PID of target Manufacturing Item
     * @param targetMfgItemVirtualID          Virtual ID of target Manufacturing Item
     * @param reUseMfgItemPID                 PID of ManufacturingItem Reuse
     */
    public ReUseActionProposal(List<String> productOccurrencesList, String targetMfgItemPID,
                               String targetMfgItemVirtualID, String reUseMfgItemPID) {

        super(Action.REUSE, productOccurrencesList, targetMfgItemPID, targetMfgItemVirtualID);
        this.reUseMfgItemPID = reUseMfgItemPID;
        // This constructor always sets proposedByOOTB to false. Use the five-argument constructor
        // to mark a backend-made proposal.
        this.proposedByOOTB = false;
    }

    /**
     * Constructor to create proposal of type reUse
     * @param productOccurrencesList          List of Product Occurrences PID
     * @param targetMfgItemPID                PID of target Manufacturing Item
     * @param targetMfgItemVirtualID          Virtual ID of target Manufacturing Item
     * @param reUseMfgItemPID                 PID of ManufacturingItem to be Reuse
     * @param proposedByOOTB                  If backend must have made action
     */
    public ReUseActionProposal(List<String> productOccurrencesList, String targetMfgItemPID,
                               String targetMfgItemVirtualID, String reUseMfgItemPID, boolean proposedByOOTB) {

        super(Action.REUSE, productOccurrencesList, targetMfgItemPID, targetMfgItemVirtualID);
        this.reUseMfgItemPID = reUseMfgItemPID;
        // The reuse PID is stored as given; nothing here checks it for null or empty.
        this.proposedByOOTB = proposedByOOTB;
    }

    @Override
    public String getPIDOfItemToBeReUsed() {
        return reUseMfgItemPID;
    }

    /**
     * True only when the five-argument constructor was given true.
     */
    public boolean getProposedByOOTB() {
        return proposedByOOTB;
    }
}
