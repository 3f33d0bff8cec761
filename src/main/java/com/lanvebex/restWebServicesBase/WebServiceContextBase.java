package com.lanvebex.restWebServicesBase;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of one incoming request: its correlation id, its log and the entries the host puts in for
 * the services to read (the CAS principal, the source request headers, preferences...).
 */
public class WebServiceContextBase {

  private final String correlationId;
  private final LogContext logContext;
  private final Map<String, Object> entries = new ConcurrentHashMap<>();

  public WebServiceContextBase(String correlationId) {
    this.correlationId = correlationId;
    this.logContext = new LogContext(correlationId);
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public LogContext getLogContext() {
    return logContext;
  }

  /**
   * Puts an entry; a null value removes it.
   */
  public void ctxPut(String key, Object value) {
    if (value == null) {
      entries.remove(key);
    } else {
      entries.put(key, value);
    }
  }

  /**
   * Throws IllegalStateException when the key holds nothing.
   */
  public Object ctxGetOrThrow(String key) {
    return Optional.ofNullable(entries.get(key))
        .orElseThrow(() -> new IllegalStateException("No value in the web service context for key: " + key));
  }

  /**
   * The caller names the type it expects; a value of another type fails where it is used.
   */
  @SuppressWarnings("unchecked")
  public <T> Optional<T> ctxGetSafe(String key) {
    return Optional.ofNullable((T) entries.get(key));
  }
}
