/*
 * Stands up, in one process, what the MFN service needs to run Space3dRequestorOnCloud. It starts
 * an in-VM Artemis broker with no persistence or security. A listener on REPLY_QUEUE hands reply
 * messages to MessageReplyWaiter. It then joins the settings, the HTTP client, the service
 * registry, the cookie store and the on-behalf credentials into a 200 or 202 SMS helper, and joins
 * that helper into the requestor. One cached executor is shared by all of them. Callers make a
 * context with newContext, fill it with withPreferences, then call the requestor. Finally close
 * releases everything.
 */
package mfnexample;

import com.lanvebex.createMBOMOnCloud.RestClientWithCasAnd200SmsHelper;
import com.lanvebex.createMBOMOnCloud.RestClientWithCasAnd202SmsHelper;
import com.lanvebex.createMBOMOnCloud.RestClientWithCasAndSmsHelperBase;
import com.lanvebex.createMBOMOnCloud.Space3dRequestorCloudHandler;
import com.lanvebex.createMBOMOnCloud.Space3dRequestorOnCloud;
import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.JacksonService;
import com.lanvebex.restWebServicesBase.JsonbService;
import com.lanvebex.restWebServicesBase.RestfulClientService;
import com.lanvebex.restWebServicesBase.auth.WebServiceCallerWithCookieManagement;
import com.lanvebex.restWebServicesBase.auth.oba.SettingsOnBehalfPersistency;
import com.lanvebex.restWebServicesBase.jmsHelper.mdb.MessageReplyWaiter;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;

import jakarta.jms.Connection;
import jakarta.jms.Session;
import jakarta.ws.rs.core.MultivaluedHashMap;

import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.remoting.impl.invm.InVMConnector;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.jasig.cas.client.authentication.AttributePrincipalImpl;

/**
 * The host's part, as the MFN web service does it: an embedded Artemis broker whose reply queue
 * MessageReplyWaiter listens to, the module's classes joined as the service joins them, and a
 * request context per call.
 */
public final class MfnHost implements AutoCloseable {

  /**
   * Replies reach replyWaiter only when they are sent to this queue, the one the constructor's
   * consumer listens on.
   */
  public static final String REPLY_QUEUE = "3dsinternal.mfnqueue.q1";

  /**
   * Passed as both executor arguments of the helper and the requestor; close stops it with
   * shutdownNow, which interrupts tasks still running.
   */
  public final ExecutorService executor = Executors.newCachedThreadPool();
  public final JsonbService jsonbService = new JsonbService();
  public final RestfulClientService restfulClientService;
  public final ServiceURLRegistry registry;
  /**
   * Shared by the JMS listener, which feeds it replies, and the helper, which waits on it.
   */
  public final MessageReplyWaiter replyWaiter = new MessageReplyWaiter();
  public final RestClientWithCasAndSmsHelperBase helper;
  public final Space3dRequestorOnCloud requestor;
  private final EmbeddedActiveMQ broker = new EmbeddedActiveMQ();
  private final Connection replyConnection;

  /**
   * settingsOverrides point the shipped settings at the services; replies are awaited after a 202
   * answer when acceptedWith202, else after a 200 (or 504).
   */
  public MfnHost(Properties settingsOverrides, boolean acceptedWith202, Duration readTimeout) throws Exception {
    broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
        .addAcceptorConfiguration("in-vm", "vm://0"));
    broker.start();
    replyConnection = new ActiveMQConnectionFactory("vm://0").createConnection();
    var session = replyConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // The listener is set before start is called, because JMS delivers messages to a connection
    // only once it is started.
    session.createConsumer(session.createQueue(REPLY_QUEUE)).setMessageListener(replyWaiter);
    replyConnection.start();

    // The same merged settings feed both the registry and the on-behalf credentials, so both see
    // the overrides.
    var settings = ServiceURLRegistry.loadSettings(settingsOverrides);
    restfulClientService = new RestfulClientService(readTimeout);
    registry = new ServiceURLRegistry(settings);
    var cookies = new WebServiceCallerWithCookieManagement();
    var onBehalf = new SettingsOnBehalfPersistency(settings);
    helper = acceptedWith202
        ? new RestClientWithCasAnd202SmsHelper(executor, executor, restfulClientService, jsonbService, registry,
            cookies, onBehalf, replyWaiter)
        : new RestClientWithCasAnd200SmsHelper(executor, executor, restfulClientService, jsonbService, registry,
            cookies, onBehalf, replyWaiter);
    // The cloud handler and the requestor share the one helper and registry, so reply waiting and
    // URL lookup behave alike for both.
    var cloudHandler = new Space3dRequestorCloudHandler(jsonbService, registry, helper);
    requestor = new Space3dRequestorOnCloud(executor, executor, jsonbService, new JacksonService(),
        restfulClientService, registry, helper, cloudHandler);
  }

  /**
   * A context as the service fills it for a request of the user authenticated by CAS.
   */
  public WebServiceContext4App newContext(String user) {
    // Each context gets a fresh random correlation id, which its LogContext puts in front of every
    // log line, and is marked as running on the cloud.
    var ctx = new WebServiceContext4App(UUID.randomUUID().toString(), true);
    ctx.ctxPut("attributePrincipal", new AttributePrincipalImpl(user, Map.of("username", user)));
    ctx.ctxPut("sourceReqHeaders", new MultivaluedHashMap<String, Object>(Map.of("Accept-Language", "en")));
    // A work-stealing pool with a parallelism of two, created per context.
    ctx.ctxPut("workStealingPool", Executors.newWorkStealingPool(2));
    return ctx;
  }

  /**
   * Fetches the baseline states and the DM server preferences into the context, where
   * processChildren reads them.
   */
  public CompletableFuture<WebServiceContext4App> withPreferences(WebServiceContext4App ctx) {
    // Both requests are started at once. The context is filled only when both succeed; if either
    // fails, the returned future fails and the context is left as it was.
    return requestor.getBaseLineStateValues(ctx)
        .thenCombine(requestor.getDMServerPreferences(ctx), (baseLineState, preferences) -> {
          ctx.ctxPut("baseLineStateValues", baseLineState);
          ctx.ctxPut("dgtMfgPreferences", preferences);
          return ctx;
        });
  }

  @Override
  public void close() throws Exception {
    // The reply connection is closed before the broker it is connected to is stopped; the HTTP
    // client and the executor are closed last.
    replyConnection.close();
    broker.stop();
    InVMConnector.resetThreadPool(); // its idle non-daemon threads would keep the JVM alive for a minute
    restfulClientService.close();
    executor.shutdownNow();
  }
}
