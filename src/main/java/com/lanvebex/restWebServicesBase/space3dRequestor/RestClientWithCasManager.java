/*
 * Holds the REST client, URL registry, cookie-managing caller and on-behalf store it is given, and
 * builds one OnBehalfAuthenticator from the client, JSON-B service and registry when constructed.
 * Requestors take those shared objects through the getters. getUser and createWebServiceRequestIds
 * derive values for each call. authenticateAndGetProxyTicket either asks the authenticator for a
 * transient token or, with unusable credentials, goes straight to failure, so a chained caller
 * never receives an empty ticket.
 */
package com.lanvebex.restWebServicesBase.space3dRequestor;

import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.auth.WebServiceCallerWithCookieManagement;
import com.lanvebex.restWebServicesBase.auth.oba.IOnBehalfPersistency;
import com.lanvebex.restWebServicesBase.auth.oba.OnBehalfAuthenticator;
import com.lanvebex.restWebServicesBase.auth.oba.OnBehalfCreds;
import com.lanvebex.restWebServicesBase.helpers.WebServiceRequestIds;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;

import jakarta.ws.rs.client.Client;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.jasig.cas.client.authentication.AttributePrincipal;

/**
 * Default implementation of IRestClientWithCasManager.
 */
public class RestClientWithCasManager implements IRestClientWithCasManager {

  private final IRestfulClientService restfulClientService;
  private final ServiceURLRegistry serviceURLRegistry;
  private final WebServiceCallerWithCookieManagement wsCallerWithCookieManagement;
  private final IOnBehalfPersistency onBehalfPersistency;
  /**
   * Created by this object rather than passed in, so it uses the same REST client and registry as
   * the rest of the manager.
   */
  private final OnBehalfAuthenticator obaAuthenticator;

  public RestClientWithCasManager(ExecutorService commonFixedThreadPool, ExecutorService defaultExecService,
      IRestfulClientService restfulClientService, IJsonbService jsonbService, ServiceURLRegistry serviceURLRegistry,
      WebServiceCallerWithCookieManagement wsCallerWithCookieManagement, IOnBehalfPersistency onBehalfPersistency) {
    this.restfulClientService = restfulClientService;
    this.serviceURLRegistry = serviceURLRegistry;
    this.wsCallerWithCookieManagement = wsCallerWithCookieManagement;
    this.onBehalfPersistency = onBehalfPersistency;
    this.obaAuthenticator = new OnBehalfAuthenticator(restfulClientService, jsonbService, serviceURLRegistry);
  }

  public String getTenant() {
    // Reads the registry's "tenant" setting, which is null when the settings have no such key.
    return serviceURLRegistry.getTenant();
  }

  public Client getClient() {
    return restfulClientService.getClient();
  }

  public OnBehalfAuthenticator getObaAuthenticator() {
    return obaAuthenticator;
  }

  @Override
  public IOnBehalfPersistency getOnBehalfPersistency() {
    return onBehalfPersistency;
  }

  @Override
  public WebServiceCallerWithCookieManagement getWebServiceCallerWithCookieManagement() {
    return wsCallerWithCookieManagement;
  }

  /**
   * The user is the principal's name, the id CAS authenticated.
   */
  @Override
  public String getUser(AttributePrincipal ap) {
    // AttributePrincipal is the CAS client's principal type, and its name is the identifier CAS
    // authenticated.
    return ap.getName();
  }

  /**
   * The context's correlation id and a new request id.
   */
  @Override
  public WebServiceRequestIds createWebServiceRequestIds(WebServiceContextBase ctx) {
    // A fresh random UUID on each call: two calls with the same context share the correlation id
    // but never the request id.
    return new WebServiceRequestIds(ctx.getCorrelationId(), UUID.randomUUID().toString());
  }

  /**
   * Null or invalid credentials, or a refused ticket, fail the future with IllegalStateException.
   */
  @Override
  public CompletableFuture<Optional<String>> authenticateAndGetProxyTicket(URI uri, OnBehalfCreds credentials,
      String user, AttributePrincipal ap) {
    // Missing or invalid credentials skip the authenticator and give an already completed empty
    // ticket. The next step then treats that exactly like a ticket the server refused.
    CompletableFuture<Optional<String>> ticket = (credentials == null || !credentials.isValid())
        ? CompletableFuture.completedFuture(Optional.empty())
        : obaAuthenticator.getTransientToken(user, credentials, uri);
    return ticket.thenApply(proxyTicket -> {
      if (proxyTicket.isEmpty()) {
        // Because the exception is thrown inside thenApply, join() reports it as a
        // CompletionException whose cause is this IllegalStateException. Example: null credentials
        // make the future fail with the message naming this uri.
        throw new IllegalStateException("On-Behalf Authentication failed for URL: " + uri);
      }
      // A future that completes normally therefore always holds a non-empty Optional.
      return proxyTicket;
    });
  }
}
