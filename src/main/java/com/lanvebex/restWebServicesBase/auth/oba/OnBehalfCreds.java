package com.lanvebex.restWebServicesBase.auth.oba;

/**
 * The credentials of this service, with which it asks CAS for tickets on behalf of a user.
 */
public record OnBehalfCreds(String serviceName, String servicePassword) {

  public boolean isValid() {
    return serviceName != null && !serviceName.isBlank() && servicePassword != null && !servicePassword.isBlank();
  }
}
