package com.lanvebex.restWebServicesAppLogic;

import com.lanvebex.restWebServicesBase.WebServiceContextBase;

/**
 * The request context of the MFN application: the base context, plus whether the service runs on
 * the cloud deployment.
 */
public class WebServiceContext4App extends WebServiceContextBase {

  private final boolean cloud;

  public WebServiceContext4App(String correlationId, boolean cloud) {
    super(correlationId);
    this.cloud = cloud;
  }

  public boolean isCloud() {
    return cloud;
  }
}
