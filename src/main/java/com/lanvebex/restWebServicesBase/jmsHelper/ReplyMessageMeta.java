package com.lanvebex.restWebServicesBase.jmsHelper;

import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.helpers.WebServiceRequestIds;

/**
 * The ids that name an awaited reply, and where the reply is to be delivered.
 */
public record ReplyMessageMeta<T>(String correlationId, String requestId, T replyTo) {

  public ReplyMessageMeta(WebServiceRequestIds ids, T replyTo) {
    this(ids.correlationId(), ids.requestId(), replyTo);
  }

  public boolean isReplyToQueue() {
    return replyTo instanceof ReplyTo r && r.isQueue();
  }
}
