package com.lanvebex.restWebServicesBase;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.ClientRequest;
import org.glassfish.jersey.client.ClientResponse;
import org.glassfish.jersey.client.spi.AsyncConnectorCallback;
import org.glassfish.jersey.client.spi.Connector;
import org.glassfish.jersey.jnh.connector.JavaNetHttpConnectorProvider;

/**
 * One JAX-RS client (Jersey on the JDK HTTP client), created once and closed by its owner. A call
 * not answered within the read timeout fails with a ProcessingException caused by
 * java.net.http.HttpTimeoutException.
 */
public class RestfulClientService implements IRestfulClientService, AutoCloseable {

  private final ExecutorService asyncCalls = Executors.newCachedThreadPool(runnable -> {
    var thread = new Thread(runnable, "mfn-http");
    thread.setDaemon(true);
    return thread;
  });
  private final Client client;

  public RestfulClientService(Duration readTimeout) {
    var jdkHttp = new JavaNetHttpConnectorProvider();
    var config = new ClientConfig()
        .connectorProvider((jaxRsClient, configuration) -> failureReporting(jdkHttp.getConnector(jaxRsClient, configuration)))
        .property(ClientProperties.READ_TIMEOUT, (int) readTimeout.toMillis());
    this.client = ClientBuilder.newClient(config);
  }

  /**
   * The JDK HTTP client connector's own asynchronous call never reports a failure, so a timed-out
   * call would never complete: asynchronous calls run its blocking call instead, on our threads.
   */
  private Connector failureReporting(Connector connector) {
    return new Connector() {
      @Override
      public ClientResponse apply(ClientRequest request) {
        return connector.apply(request);
      }

      @Override
      public Future<?> apply(ClientRequest request, AsyncConnectorCallback callback) {
        return CompletableFuture.runAsync(() -> {
          try {
            callback.response(connector.apply(request));
          } catch (ProcessingException e) {
            callback.failure(e);
          }
        }, asyncCalls);
      }

      @Override
      public String getName() {
        return connector.getName();
      }

      @Override
      public void close() {
        connector.close();
      }
    };
  }

  @Override
  public Client getClient() {
    return client;
  }

  @Override
  public void close() {
    client.close();
    asyncCalls.shutdownNow();
  }
}
