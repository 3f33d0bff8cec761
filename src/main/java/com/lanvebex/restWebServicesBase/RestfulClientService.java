package com.lanvebex.restWebServicesBase;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

/**
 * One JAX-RS client (Jersey), created once and closed by its owner.
 */
public class RestfulClientService implements IRestfulClientService, AutoCloseable {

  private final Client client = ClientBuilder.newClient();

  @Override
  public Client getClient() {
    return client;
  }

  @Override
  public void close() {
    client.close();
  }
}
