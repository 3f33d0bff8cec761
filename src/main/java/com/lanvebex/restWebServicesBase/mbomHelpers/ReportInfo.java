/*
 * Holds the error and warning messages of one occurrence; Builder collects them in order in
 * mutable lists, and build freezes copies, so later additions to the builder leave a built report
 * unchanged.
 */
package com.lanvebex.restWebServicesBase.mbomHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages reported for one occurrence.
 */
public record ReportInfo(List<String> errorMessages, List<String> warningMessages) {

  public static class Builder {

    private final List<String> errorMessages = new ArrayList<>();
    private final List<String> warningMessages = new ArrayList<>();

    public Builder addErrorMessage(String errorMessage) {
      errorMessages.add(errorMessage);
      return this;
    }

    public Builder addErrorMessage(List<String> messages) {
      errorMessages.addAll(messages);
      return this;
    }

    public Builder addWarningMessage(List<String> messages) {
      warningMessages.addAll(messages);
      return this;
    }

    /**
     * List.copyOf rejects null elements, so a null message added earlier makes build throw
     * NullPointerException.
     */
    public ReportInfo build() {
      return new ReportInfo(List.copyOf(errorMessages), List.copyOf(warningMessages));
    }
  }
}
