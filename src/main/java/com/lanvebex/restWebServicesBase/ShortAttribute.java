package com.lanvebex.restWebServicesBase;

/**
 * An attribute named by its short name, the part after the last dot: "PLMEntity.V_Name" and
 * "V_Name" are the same ShortAttribute.
 */
public record ShortAttribute(String shortName) {

  public static ShortAttribute ofName(String name) {
    return new ShortAttribute(name.substring(name.lastIndexOf('.') + 1));
  }
}
