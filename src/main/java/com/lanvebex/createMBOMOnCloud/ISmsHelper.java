/*
 * Declares request/reply helpers that share one ReplyMessageMeta. The meta is created from a web
 * service context, the GET and POST methods take it with a URI and service key, and
 * waitForResponseFromJMS takes it with a supplier of the HTTP call and completes with a String
 * reply.
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;

import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public interface ISmsHelper {

  ReplyMessageMeta<ReplyTo> createReplyMeta4JMSQueue(WebServiceContextBase webServiceContext);

  CompletableFuture<Response> httpPOSTAsyncAsPerReplyMeta(WebServiceContextBase webServiceContext,
      ReplyMessageMeta<ReplyTo> replyMessageMeta, URI uri, Service serviceKey, String jsonBody);

  CompletableFuture<Response> httpGETAsyncAsPerReplyMeta(WebServiceContextBase webServiceContext,
      ReplyMessageMeta<ReplyTo> replyMessageMeta, URI uri, Service serviceKey);

  CompletableFuture<String> waitForResponseFromJMS(
      ReplyMessageMeta<ReplyTo> replyMessageMeta,
      Supplier<CompletableFuture<Response>> httpCallSupplier);
}
