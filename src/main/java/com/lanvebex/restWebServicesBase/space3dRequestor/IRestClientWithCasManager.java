package com.lanvebex.restWebServicesBase.space3dRequestor;

import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.auth.WebServiceCallerWithCookieManagement;
import com.lanvebex.restWebServicesBase.auth.oba.IOnBehalfPersistency;
import com.lanvebex.restWebServicesBase.auth.oba.OnBehalfCreds;
import com.lanvebex.restWebServicesBase.helpers.WebServiceRequestIds;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.jasig.cas.client.authentication.AttributePrincipal;

/**
 * What a REST client of 3DSpace behind CAS needs: the user of a CAS principal, request ids, the
 * cookie-managing caller, and proxy tickets obtained on behalf of the user.
 */
public interface IRestClientWithCasManager {

  static RestClientWithCasManager createDefaultImpl(ExecutorService commonFixedThreadPool,
      ExecutorService defaultExecService, IRestfulClientService restfulClientService, IJsonbService jsonbService,
      ServiceURLRegistry serviceURLRegistry, WebServiceCallerWithCookieManagement wsCallerWithCookieManagement,
      IOnBehalfPersistency onBehalfPersistency) {
    return new RestClientWithCasManager(commonFixedThreadPool, defaultExecService, restfulClientService,
        jsonbService, serviceURLRegistry, wsCallerWithCookieManagement, onBehalfPersistency);
  }

  IOnBehalfPersistency getOnBehalfPersistency();

  WebServiceCallerWithCookieManagement getWebServiceCallerWithCookieManagement();

  String getUser(AttributePrincipal ap);

  WebServiceRequestIds createWebServiceRequestIds(WebServiceContextBase ctx);

  /**
   * Completes with a proxy ticket, or fails when on-behalf authentication fails.
   */
  CompletableFuture<Optional<String>> authenticateAndGetProxyTicket(URI uri, OnBehalfCreds credentials, String user,
      AttributePrincipal ap);
}
