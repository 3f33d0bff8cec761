package com.lanvebex.restWebServicesBase;

import jakarta.json.bind.Jsonb;

/**
 * Gives the JSON-B instance shared by the services.
 */
public interface IJsonbService {

  Jsonb getJsonb();
}
