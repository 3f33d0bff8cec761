package com.lanvebex.restWebServicesBase.serviceDiscovery;

/**
 * The services this program calls: 3DSpace, and the CAS server that gives proxy tickets on behalf
 * of a user.
 */
public enum Service {
  SPACE,
  CAS
}
