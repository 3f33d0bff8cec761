package com.lanvebex.restWebServicesBase.auth.oba;

/**
 * Where the service credentials for on-behalf authentication are kept.
 */
public interface IOnBehalfPersistency {

  OnBehalfCreds getServiceCredentials();
}
