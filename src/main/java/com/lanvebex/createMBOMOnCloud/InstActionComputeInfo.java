/*
 * Models the result of computing an action for one instance. The sealed interface permits exactly
 * three implementations, so a switch over it can be exhaustive. The two records wrap a ready reuse
 * or ignore proposal with its product occurrence and report the info as collected.
 * EmptyInstActionComputeInfo reports it as not collected and holds either a generic proposal with
 * an instance PID and create mode, or only an occurrence.
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.createMBOMOnCloud.IMfgItemCreateOpennessNew.IActionProposal;
import com.lanvebex.createMBOMOnCloud.proposals.IgnoreActionProposal;
import com.lanvebex.createMBOMOnCloud.proposals.ReUseActionProposal;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;

public class InstActionComputeInfo {

  public sealed interface InstActionComputeInfoBase permits
      ReUseInstActionComputeInfo,
      IgnoreInstActionComputeInfo,
      EmptyInstActionComputeInfo {

    boolean isInfoCollected();

  }


  public record ReUseInstActionComputeInfo(
      ReUseActionProposal reUseActionProposal, String prdOccurrence
  ) implements InstActionComputeInfoBase {

    @Override
    public boolean isInfoCollected() {
      return true;
    }
  }

  public record IgnoreInstActionComputeInfo(
      IgnoreActionProposal ignoreActionProposal, String prdOccurrence
  ) implements InstActionComputeInfoBase {

    @Override
    public boolean isInfoCollected() {
      return true;
    }
  }

  public static final class EmptyInstActionComputeInfo implements InstActionComputeInfoBase {

    private final IActionProposal actionProposal;
    private final String prdOccurence;
    private final String prdInstPID;
    private final CreateMBOMEnums.CreateMode createMode;
    private final boolean isUndefined;

    /**
     * Defined form: all four values are kept, and isUndefinedAction returns false.
     */
    public EmptyInstActionComputeInfo(IActionProposal actionProposal, String prdOccurence,
        String prdInstPID, CreateMBOMEnums.CreateMode createMode) {
      this.actionProposal = actionProposal;
      this.prdOccurence = prdOccurence;
      this.prdInstPID = prdInstPID;
      this.createMode = createMode;
      this.isUndefined = false;
    }

    /**
     * Undefined form: only the occurrence is kept, every other field is null, and
     * isUndefinedAction returns true.
     */
    public EmptyInstActionComputeInfo(String prdOccurence) {
      this.actionProposal = null;
      this.prdOccurence = prdOccurence;
      this.prdInstPID = null;
      this.createMode= null;
      this.isUndefined = true;
    }

    public IActionProposal actionProposal() {
      return actionProposal;
    }

    public String prdOccurence() {
      return prdOccurence;
    }

    public String prdInstPID() {
      return prdInstPID;
    }

    public CreateMBOMEnums.CreateMode createMode() {
      return createMode;
    }

    public boolean isUndefinedAction(){
      return isUndefined;
    }

    /**
     * Returns false even when a proposal is present, which separates this case from the two
     * records.
     */
    @Override
    public boolean isInfoCollected() {
      return false;
    }
  }

}
