package com.lanvebex.restWebServicesBase.mbomHelpers;

/**
 * The enumerations of MBOM creation.
 */
public class CreateMBOMEnums {

  /**
   * Make builds the MBOM structure after the product structure; Buy treats every product as a
   * leaf.
   */
  public enum CreateMode {
    Make,
    Buy
  }

  /**
   * For which created items a scope link to the product is made.
   */
  public enum ScopeCreation {
    None,
    ForLeafChildren,
    ForAllChildren
  }

  /**
   * Whether items may be created under an aggregating item, given the change actions that control
   * it.
   */
  public enum ParentWorkUnderStatus {
    isValid,
    isNotValid_As_InputCA_AggMfgCA_AreDifferernt,
    isNotValid_As_NoInputCA_ButAggMfgIsControlledByCA
  }

  public enum MfgItemInstantionAction {
    Create,
    Reuse,
    Ignore
  }
}
