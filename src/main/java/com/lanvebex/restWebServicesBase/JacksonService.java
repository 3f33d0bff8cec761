package com.lanvebex.restWebServicesBase;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One default Jackson mapper, created once; a configured ObjectMapper is thread-safe.
 */
public class JacksonService implements IJacksonService {

  private final ObjectMapper objectMapper = new ObjectMapper();

  @Override
  public ObjectMapper getObjectMapper() {
    return objectMapper;
  }
}
