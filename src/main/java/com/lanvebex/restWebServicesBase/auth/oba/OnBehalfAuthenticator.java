package com.lanvebex.restWebServicesBase.auth.oba;

import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Client of the CAS on-behalf ticket service: with the service credentials it asks for a
 * single-use proxy ticket for a user and a target service URL.
 */
public class OnBehalfAuthenticator {

  /**
   * Path of the ticket service under the CAS base URL.
   */
  public static final String TICKET_PATH = "api/onbehalf/ticket";

  private final IRestfulClientService restfulClientService;
  private final IJsonbService jsonbService;
  private final ServiceURLRegistry serviceURLRegistry;

  public OnBehalfAuthenticator(IRestfulClientService restfulClientService, IJsonbService jsonbService,
      ServiceURLRegistry serviceURLRegistry) {
    this.restfulClientService = restfulClientService;
    this.jsonbService = jsonbService;
    this.serviceURLRegistry = serviceURLRegistry;
  }

  /**
   * POSTs {service, servicePassword, user, targetService} and reads the "ticket" of a 200 answer.
   * Any other status gives an empty Optional. Throws at call time when no CAS base URL is
   * registered.
   */
  public CompletableFuture<Optional<String>> getTransientToken(String user, OnBehalfCreds creds, URI serviceUrl) {
    var ticketUri = UriBuilder.fromUri(serviceURLRegistry.getBaseURL(Service.CAS)
            .orElseThrow(() -> new RuntimeException("Unable to get baseURL of CAS")))
        .path(TICKET_PATH).build();
    var body = jsonbService.getJsonb().toJson(Map.of("service", creds.serviceName(),
        "servicePassword", creds.servicePassword(), "user", user, "targetService", serviceUrl.toString()));
    return restfulClientService.getClient().target(ticketUri)
        .request(MediaType.APPLICATION_JSON)
        .rx().post(Entity.json(body)).toCompletableFuture()
        .thenApply(response -> {
          if (response.getStatus() != 200) {
            response.close();
            return Optional.empty();
          }
          Map<?, ?> answer = jsonbService.getJsonb().fromJson(response.readEntity(String.class), Map.class);
          return Optional.ofNullable(answer.get("ticket")).map(Object::toString);
        });
  }
}
