package com.lanvebex.restWebServicesBase.dto.createMBOM;

import java.util.ArrayList;
import java.util.List;

/**
 * Input of getNotifMessages4CreateMBOM: the MBOM and EBOM references the notification is about.
 */
public class NotifMessagesInput {

  public List<String> mbomRefIds = new ArrayList<>();
  public List<String> ebomRefIds = new ArrayList<>();

  public NotifMessagesInput() {
  }

  public NotifMessagesInput(List<String> mbomRefIds, List<String> ebomRefIds) {
    this.mbomRefIds = mbomRefIds;
    this.ebomRefIds = ebomRefIds;
  }
}
