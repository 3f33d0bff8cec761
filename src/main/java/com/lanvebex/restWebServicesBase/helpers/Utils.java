package com.lanvebex.restWebServicesBase.helpers;

/**
 * Small string helpers shared by the services.
 */
public class Utils {

  private static final String KEY_SEPARATOR = "|";

  /**
   * Joins the arguments into one map key, e.g. ("c1", "r1") gives "c1|r1".
   */
  public static String generateKeyFromStringArgs(String... args) {
    return String.join(KEY_SEPARATOR, args);
  }

  /**
   * The instance an occurrence path ends at: "I1,I2,I3" gives "I3".
   */
  public static String getInstPIDFromOccPath(String occPath) {
    return occPath.substring(occPath.lastIndexOf(',') + 1);
  }

  public static String getEnteringLog(String className, String methodName) {
    return "Entering " + className + "." + methodName;
  }

  public static String getLeavingLog(String className, String methodName) {
    return "Leaving " + className + "." + methodName;
  }
}
