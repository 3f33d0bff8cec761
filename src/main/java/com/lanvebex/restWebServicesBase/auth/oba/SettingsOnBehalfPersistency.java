/*
 * Gives the on-behalf service credentials from the shared settings.
 */
package com.lanvebex.restWebServicesBase.auth.oba;

import java.util.Properties;

/**
 * Service credentials read from the settings keys "oba.serviceName" and "oba.servicePassword".
 */
public class SettingsOnBehalfPersistency implements IOnBehalfPersistency {

  private final Properties settings;

  public SettingsOnBehalfPersistency(Properties settings) {
    this.settings = settings;
  }

  @Override
  public OnBehalfCreds getServiceCredentials() {
    // Read again on every call; a missing key yields null, which makes OnBehalfCreds.isValid
    // false.
    return new OnBehalfCreds(settings.getProperty("oba.serviceName"), settings.getProperty("oba.servicePassword"));
  }
}
