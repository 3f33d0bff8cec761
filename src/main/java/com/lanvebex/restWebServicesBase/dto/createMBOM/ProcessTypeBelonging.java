package com.lanvebex.restWebServicesBase.dto.createMBOM;

/**
 * Which kinds of manufacturing type a type or reference belongs to.
 */
public class ProcessTypeBelonging {

  public boolean isProcessTransformType;
  public boolean isProcessProvideType;
  public boolean isProcessLeaf;

  public ProcessTypeBelonging() {
  }
}
