package com.lanvebex.restWebServicesBase.jmsHelper.mdb;

import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.helpers.Utils;
import com.lanvebex.restWebServicesBase.helpers.tuples.Tuple2;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.TextMessage;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Listener of the reply queue. Each reply is a text message whose JMS correlation id and
 * "requestId" string property name the waiter it completes with its text.
 */
public class MessageReplyWaiter implements MessageListener {

  /**
   * Name of the string property that carries the request id of a reply.
   */
  public static final String REQUEST_ID_PROPERTY = "requestId";

  private record Waiter(CompletableFuture<String> reply, ExecutorService exec) {
  }

  private final Map<String, Waiter> waiters = new ConcurrentHashMap<>();

  private static String keyOf(ReplyMessageMeta<ReplyTo> meta) {
    return Utils.generateKeyFromStringArgs(meta.correlationId(), meta.requestId());
  }

  /**
   * Registers a waiter whose future the reply completes on the given executor. When one already
   * waits for these ids, gives false and a future failed with IllegalStateException.
   */
  public Tuple2<Boolean, CompletableFuture<String>> putMessageWaiter(ReplyMessageMeta<ReplyTo> meta,
      ExecutorService exec) {
    var waiter = new Waiter(new CompletableFuture<>(), exec);
    if (waiters.putIfAbsent(keyOf(meta), waiter) != null) {
      return Tuple2.of(false, CompletableFuture.failedFuture(
          new IllegalStateException("A reply is already awaited for " + keyOf(meta))));
    }
    return Tuple2.of(true, waiter.reply());
  }

  public void removeFromWaiting(ReplyMessageMeta<ReplyTo> meta) {
    waiters.remove(keyOf(meta));
  }

  /**
   * A reply that no waiter awaits is dropped; one that is no text message fails its waiter.
   */
  @Override
  public void onMessage(Message message) {
    try {
      var key = Utils.generateKeyFromStringArgs(message.getJMSCorrelationID(),
          message.getStringProperty(REQUEST_ID_PROPERTY));
      var waiter = waiters.remove(key);
      if (waiter != null) {
        if (message instanceof TextMessage text) {
          var body = text.getText();
          waiter.exec().execute(() -> waiter.reply().complete(body));
        } else {
          waiter.reply().completeExceptionally(new IllegalStateException("The reply is no text message"));
        }
      }
    } catch (JMSException e) {
      e.printStackTrace();
    }
  }
}
