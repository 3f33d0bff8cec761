/*
 * Holds the executor, JSON-B, Jackson, REST client and URL-registry services passed to it and
 * hands most of them out through getters. The 3DSpace base URI is not stored. Each call to
 * get3DSpaceBaseURI looks it up again in the registry and parses it, so a missing or malformed
 * setting shows up only when a requestor first asks for it.
 */
package com.lanvebex.restWebServicesBase.space3dRequestor;

import com.lanvebex.restWebServicesBase.IJacksonService;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;

import jakarta.json.bind.Jsonb;

import java.net.URI;
import java.util.concurrent.ExecutorService;

/**
 * The services a 3DSpace requestor is built from.
 */
public class Space3dRequestorBase {

  private final ExecutorService managedExecService;
  private final IJsonbService jsonbService;
  private final IJacksonService jacksonService;
  private final IRestfulClientService restfulClientService;
  private final ServiceURLRegistry serviceURLRegistry;

  public Space3dRequestorBase(ExecutorService managedExecService, IJsonbService jsonbService,
      IJacksonService jacksonService, IRestfulClientService restfulClientService, ServiceURLRegistry serviceURLRegistry) {
    this.managedExecService = managedExecService;
    this.jsonbService = jsonbService;
    this.jacksonService = jacksonService;
    this.restfulClientService = restfulClientService;
    this.serviceURLRegistry = serviceURLRegistry;
  }

  public Jsonb getJsonb() {
    // Delegates on each call, so this returns whatever Jsonb instance the service currently
    // supplies.
    return jsonbService.getJsonb();
  }

  /**
   * Throws at call time when no SPACE base URL is registered.
   */
  public URI get3DSpaceBaseURI() {
    // A blank or absent SPACE.url setting yields an empty Optional and so the RuntimeException. A
    // present value goes through URI.create, which throws IllegalArgumentException for text that
    // is not a valid URI, for example text containing a space.
    return serviceURLRegistry.getBaseURL(Service.SPACE).map(URI::create)
        .orElseThrow(() -> new RuntimeException("Unable to get baseURL of 3dspace"));
  }

  public ServiceURLRegistry getServiceURLRegistry() {
    return serviceURLRegistry;
  }

  public IRestfulClientService getRestfulClientService() {
    return restfulClientService;
  }

  public ExecutorService getManagedExecService() {
    return managedExecService;
  }

  public IJsonbService getJsonbService() {
    return jsonbService;
  }
}
