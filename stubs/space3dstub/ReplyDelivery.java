// Stand-in for 3DSpace and its CAS ticket service, not the real server: test and example code only.
package space3dstub;

import com.lanvebex.restWebServicesBase.RestClientHelper;
import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;
import com.lanvebex.restWebServicesBase.jmsHelper.mdb.MessageReplyWaiter;

import jakarta.jms.JMSContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.UnaryOperator;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;

/**
 * Delivers the later answer of a call where its reply meta says: as a text message on a JMS queue
 * of an in-VM Artemis broker, or as a JSON POST to a reply URL, on the executor, apart from the
 * HTTP answer of the call.
 */
final class ReplyDelivery implements AutoCloseable {

  /** The JMS link to one provider, opened on first use and kept until close. */
  private record JmsLink(ActiveMQConnectionFactory factory, JMSContext context) {}

  private final ExecutorService executor;
  private final HttpClient httpClient;
  private final Map<String, JmsLink> jmsLinks = new HashMap<>();
  private boolean closed;

  ReplyDelivery(ExecutorService executor) {
    this.executor = executor;
    this.httpClient = HttpClient.newBuilder().executor(executor).build();
  }

  /** The reply meta the request headers name: the queue and its provider, else the reply URL. */
  static Optional<ReplyMessageMeta<ReplyTo>> replyMetaOf(UnaryOperator<String> header) {
    return Optional.ofNullable(header.apply(RestClientHelper.REPLY_QUEUE_HEADER))
        .map(queue -> ReplyTo.queue(queue,
            Optional.ofNullable(header.apply(RestClientHelper.REPLY_PROVIDER_HEADER)).orElse("")))
        .or(() -> Optional.ofNullable(header.apply(RestClientHelper.REPLY_URL_HEADER)).map(ReplyTo::url))
        .map(replyTo -> new ReplyMessageMeta<>(header.apply(RestClientHelper.CORRELATION_ID_HEADER),
            header.apply(RestClientHelper.REQUEST_ID_HEADER), replyTo));
  }

  void deliver(ReplyMessageMeta<ReplyTo> meta, String json) {
    executor.execute(() -> {
      try {
        if (meta.isReplyToQueue()) {
          sendToQueue(meta, json);
        } else {
          var request = HttpRequest.newBuilder(URI.create(meta.replyTo().url()))
              .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
          Optional.ofNullable(meta.correlationId())
              .ifPresent(id -> request.header(RestClientHelper.CORRELATION_ID_HEADER, id));
          Optional.ofNullable(meta.requestId()).ifPresent(id -> request.header(RestClientHelper.REQUEST_ID_HEADER, id));
          httpClient.send(request.build(), HttpResponse.BodyHandlers.discarding());
        }
      } catch (Exception e) {
        System.err.println("Space3dStandIn: reply not delivered to " + meta.replyTo() + ": " + e);
      }
    });
  }

  /** An empty provider names the default in-VM broker, vm://0. A JMSContext is used by one thread at a time. */
  private synchronized void sendToQueue(ReplyMessageMeta<ReplyTo> meta, String json) {
    if (closed) {
      throw new IllegalStateException("the stand-in is closed");
    }
    var context = jmsLinks.computeIfAbsent(meta.replyTo().provider(), provider -> {
      var factory = new ActiveMQConnectionFactory("vm://" + (provider.isEmpty() ? "0" : provider));
      return new JmsLink(factory, factory.createContext());
    }).context();
    context.createProducer().setJMSCorrelationID(meta.correlationId())
        .setProperty(MessageReplyWaiter.REQUEST_ID_PROPERTY, meta.requestId())
        .send(context.createQueue(meta.replyTo().queueName()), json);
  }

  @Override
  public synchronized void close() {
    closed = true;
    jmsLinks.values().forEach(link -> {
      link.context().close();
      link.factory().close();
    });
    jmsLinks.clear();
  }
}
