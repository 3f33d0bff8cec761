package com.lanvebex.restWebServicesBase;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;

/**
 * One default JSON-B instance (Yasson), created once; Jsonb is thread-safe.
 */
public class JsonbService implements IJsonbService {

  private final Jsonb jsonb = JsonbBuilder.create();

  @Override
  public Jsonb getJsonb() {
    return jsonb;
  }
}
