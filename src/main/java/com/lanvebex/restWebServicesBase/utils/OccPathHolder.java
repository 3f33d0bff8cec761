package com.lanvebex.restWebServicesBase.utils;

/**
 * An occurrence path as its string (comma-separated instance PIDs) and as the array of them.
 */
public record OccPathHolder(String occPathStr, String[] occPathArr) {

  public static OccPathHolder fromString(String occPathStr) {
    return new OccPathHolder(occPathStr, occPathStr.split(","));
  }
}
