package com.lanvebex.restWebServicesBase.serviceDiscovery;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.Properties;

/**
 * Base URLs of the services and the tenant, read from settings: a "&lt;SERVICE&gt;.url" key per
 * service and a "tenant" key.
 */
public class ServiceURLRegistry {

  /**
   * The settings file shipped with the module.
   */
  public static final String SETTINGS_RESOURCE = "/mfn-services.properties";

  private final Properties settings;

  public ServiceURLRegistry(Properties settings) {
    this.settings = settings;
  }

  /**
   * The shipped settings, with the given overrides put over them.
   */
  public static Properties loadSettings(Properties overrides) {
    var settings = new Properties();
    try (InputStream in = ServiceURLRegistry.class.getResourceAsStream(SETTINGS_RESOURCE)) {
      settings.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    settings.putAll(overrides);
    return settings;
  }

  /**
   * Empty when the settings name no URL for the service.
   */
  public Optional<String> getBaseURL(Service service) {
    return Optional.ofNullable(settings.getProperty(service.name() + ".url")).filter(url -> !url.isBlank());
  }

  public String getTenant() {
    return settings.getProperty("tenant");
  }
}
