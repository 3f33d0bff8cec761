package com.lanvebex.restWebServicesBase;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Gives the Jackson mapper shared by the services.
 */
public interface IJacksonService {

  ObjectMapper getObjectMapper();
}
