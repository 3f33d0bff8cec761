package com.lanvebex.restWebServicesBase;

import jakarta.ws.rs.client.Client;

/**
 * Gives the JAX-RS client shared by the services; its rx() invokers give CompletionStages.
 */
public interface IRestfulClientService {

  Client getClient();
}
