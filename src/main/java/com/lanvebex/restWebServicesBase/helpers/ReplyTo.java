package com.lanvebex.restWebServicesBase.helpers;

/**
 * Where the asynchronous answer of a call is to be delivered: a JMS queue of a messaging provider,
 * or a URL that receives it by HTTP POST.
 */
public record ReplyTo(String queueName, String provider, String url) {

  public static ReplyTo queue(String queueName, String provider) {
    return new ReplyTo(queueName, provider, null);
  }

  public static ReplyTo url(String url) {
    return new ReplyTo(null, null, url);
  }

  public boolean isQueue() {
    return queueName != null;
  }
}
