package com.lanvebex.createMBOMOnCloud.proposals;

import com.lanvebex.createMBOMOnCloud.IMfgItemCreateOpennessNew;

import java.util.ArrayList;
import java.util.List;

public class IgnoreActionProposal extends ActionProposal implements IMfgItemCreateOpennessNew.IIgnoreActionProposal {

    /**
     * Ignore messages are kept apart from the base warning list. The field is final, so the list
     * cannot be replaced, but it is public and can be changed.
     */
    public final List<String> ignoreMessages = new ArrayList<>();

    /**
     * Constructor to create proposal of type ignore
     * @param productOccurrencesList          List of Product Occurrences PID
     * @param targetMfgItemPID                PID of target Manufacturing Item
     * @param targetMfgItemVirtualID          Virtual ID of target Manufacturing Item
     */
    public IgnoreActionProposal(List<String> productOccurrencesList, String targetMfgItemPID,
                                String targetMfgItemVirtualID) {
        super(Action.IGNORE, productOccurrencesList, targetMfgItemPID, targetMfgItemVirtualID);
    }

    @Override
    public void addIgnoreMessage(String ignoreMessage) {
        // ArrayList accepts null, so a null message is stored as is.
        ignoreMessages.add(ignoreMessage);
    }
}
