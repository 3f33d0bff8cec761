package com.lanvebex.restWebServicesBase.helpers;

/**
 * The ids an outgoing web service call carries: the correlation id of the whole run and the id of
 * this one request.
 */
public record WebServiceRequestIds(String correlationId, String requestId) {
}
