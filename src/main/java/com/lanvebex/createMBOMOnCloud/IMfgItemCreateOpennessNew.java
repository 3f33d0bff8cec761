/*
 * Declares the contracts for action proposals. Each proposal carries an Action, the product
 * occurrence PIDs, the target manufacturing item's PID and virtual ID, details of the terminal
 * product, and a list of warnings that can be added to. Sub-interfaces add what a create, reuse or
 * ignore proposal needs, and IProposalFactory builds proposals from the same occurrence and target
 * arguments.
 */
package com.lanvebex.createMBOMOnCloud;

import java.util.List;
import java.util.Map;

/**
 * High level interface which simulates the openness for create MBOM
 */
public interface IMfgItemCreateOpennessNew {


  /**
   * All four methods take the occurrence PIDs and the target item's PID and virtual ID. Only the
   * create and reuse variants take more: the type to create with its virtual ID, or the PID of the
   * item to reuse.
   */
  public interface IProposalFactory {

    IActionProposal createNewMfgItemProposal(List<String> productOccurrencesPIDs,
        String targetMfgItemPID, String targetMfgItemVirtualID,
        String typeToBeCreated, String virtualIDOfTypeToBeCreated);

    IActionProposal createReUseProposal(List<String> productOccurrencesPIDs, String targetMfgItemPID,
        String targetMfgItemVirtualID, String pidOfItemToBeReUsed);

    IActionProposal createIgnoreProposal(List<String> productOccurrencesPIDs, String targetMfgItemPID,
        String targetMfgItemVirtualID);

    IActionProposal createInvokeEKLProposal(List<String> productOccurrencesPIDs, String targetMfgItemPID,
        String targetMfgItemVirtualID);

  }

  public interface IActionProposal {

    enum Action {
      CREATE,
      REUSE,
      IGNORE,
      BLINVOCATION//calls BL Code
    }

    Action getAction();

    List<String> getProductOccurrencesPIDList();

    String getTargetMfgItemPID();

    String getTargetMfgItemVirtualID();

    boolean doesTerminalProductHasChildren();

    List<String> getTerminalPrdChildrenPIDs();

    List<String> getTerminalPrdScopedMfgItemPIDs();

    Map<String, Object> getTerminalPrdRefAttrs();

    String getTerminalPrdRefType();

    void addWarningMsgs(String... warningMsgs);

    void addWarningMsgs(List<String> warningMsgs);

    List<String> getWarningMsgs();

  }

  interface ICreateActionProposal extends IActionProposal {

    String getTypeToBeCreated();

    String getVirtualIDOfTypeToBeCreated();

  }

  interface IReUseActionProposal extends IActionProposal {

    String getPIDOfItemToBeReUsed();

  }

  interface IIgnoreActionProposal extends IActionProposal {
    //Adds an ignore message
    void addIgnoreMessage(String ignoreMsg);
  }


}
