package com.lanvebex.restWebServicesBase;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.time.Duration;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jnh.connector.JavaNetHttpConnectorProvider;

/**
 * One JAX-RS client (Jersey on the JDK HTTP client), created once and closed by its owner. A call
 * not answered within the read timeout fails with a ProcessingException caused by
 * java.net.http.HttpTimeoutException.
 */
public class RestfulClientService implements IRestfulClientService, AutoCloseable {

  private final Client client;

  public RestfulClientService(Duration readTimeout) {
    var config = new ClientConfig().connectorProvider(new JavaNetHttpConnectorProvider())
        .property(ClientProperties.READ_TIMEOUT, (int) readTimeout.toMillis());
    this.client = ClientBuilder.newClient(config);
  }

  @Override
  public Client getClient() {
    return client;
  }

  @Override
  public void close() {
    client.close();
  }
}
