/*
 * Sends a web service request that answers 202 Accepted and delivers its result later through a
 * webhook, then yields that result parsed from JSON. Callers start with create, must set both
 * webservice and updatingPendingFuturesMap, and then call toDto, toMap or toType. Each of these
 * runs execute, which builds reply metadata, registers a future in the shared pending map under a
 * key made from the correlation id and request id, and calls the service. The webhook side
 * completes that future with a ResponseTable Id, and that Id is used to load the stored JSON from
 * the database.
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.helpers.Utils;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;

import jakarta.json.bind.Jsonb;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.sql.DataSource;

public final class Client202WebHookBuilder {

    private final WebServiceContext4App webServiceContext4App;
    private final String resultReceiverURL;
    private final DataSource dataSource;
    private final Jsonb jsonb;

    /**
     * Shared with the webhook side, which completes entries by key; it stays null until
     * updatingPendingFuturesMap is called, so execute needs that call first.
     */
    private ConcurrentMap<String, CompletableFuture<Long>> pendingFutures;
    private Function<ReplyMessageMeta<ReplyTo>, CompletableFuture<Response>> webserviceCallFn;

    private Client202WebHookBuilder(WebServiceContext4App webServiceContext4App, String resultReceiverURL, DataSource dataSource, Jsonb jsonb) {
        this.webServiceContext4App = webServiceContext4App;
        this.resultReceiverURL = resultReceiverURL;
        this.dataSource = dataSource;
        this.jsonb = jsonb;
    }

    public static Client202WebHookBuilder create(WebServiceContext4App webServiceContext4App, String resultReceiverURL, DataSource dataSource, Jsonb jsonb) {
        return new Client202WebHookBuilder(webServiceContext4App, resultReceiverURL, dataSource, jsonb);
    }

    public Client202WebHookBuilder webservice(Function<ReplyMessageMeta<ReplyTo>, CompletableFuture<Response>> webserviceCallFn) {
        this.webserviceCallFn = webserviceCallFn;
        return this;
    }

    public Client202WebHookBuilder updatingPendingFuturesMap(ConcurrentMap<String, CompletableFuture<Long>> pendingFutures) {
        this.pendingFutures = pendingFutures;
        return this;
    }

    /**
     * Each call builds new reply metadata with a fresh request id and invokes the service again,
     * so calling toDto twice sends two requests.
     */
    private CompletableFuture<String> execute() {
        var replyMeta = createReplyMeta(webServiceContext4App, resultReceiverURL);
        return waitForResponseIdFromWebHook(replyMeta, () -> webserviceCallFn.apply(replyMeta))
                .thenApply(this::retrieveResponseFromDB);
    }

    public <T> CompletableFuture<T> toDto(Class<T> clazz) {
        return execute().thenApply(json -> jsonb.fromJson(json, clazz));
    }

    public CompletableFuture<Map<String, Object>> toMap() {
        // Map.class is raw, so the cast to Map<String, Object> is unchecked; the actual value
        // types are whatever Jsonb produces for the JSON object.
        return execute().thenApply(json -> (Map<String, Object>) jsonb.fromJson(json, Map.class));
    }

    @SuppressWarnings("unchecked")//unavoidable
    public <T> CompletableFuture<T> toType(Type type) {
        return execute().thenApply(json -> (T) jsonb.fromJson(json, type));
    }

    private ReplyMessageMeta<ReplyTo> createReplyMeta(WebServiceContext4App webServiceContext4App, String url) {
        var corId = webServiceContext4App.getCorrelationId();
        // A random request id keeps keys distinct when several calls share one correlation id.
        var reqId = UUID.randomUUID().toString();
        return new ReplyMessageMeta<>(corId, reqId, ReplyTo.url(url));
    }

    private String retrieveResponseFromDB(long id) {
        // An empty result, whether the row is missing or the repository swallowed an SQL error,
        // becomes a RuntimeException that fails the future returned by toDto, toMap or toType.
        return new ResponseRepository(this.dataSource).getResponseHavingId(id).orElseThrow(() ->
                new RuntimeException("Couldn't get response"));
    }

    private CompletableFuture<Long> waitForResponseIdFromWebHook(ReplyMessageMeta<ReplyTo> replyMessageMeta, Supplier<CompletableFuture<Response>> webserviceCall) {
        var responseIdFromWebHookFuture = new CompletableFuture<Long>();
        var key = Utils.generateKeyFromStringArgs(replyMessageMeta.correlationId(), replyMessageMeta.requestId());
        // The future is registered before the service is called, so a webhook that arrives early
        // still finds it. The webhook side must complete it with the ResponseTable Id.
        pendingFutures.put(key, responseIdFromWebHookFuture);

        // The try-with-resources block closes the Response as soon as its status is read, because
        // the payload arrives through the webhook and not in this response.
        webserviceCall.get().thenApply(response -> { try (response) { return response.getStatus(); } })
                .thenAccept(status -> {
                    // anything but 202 Accepted means the webhook will never be called
                    if (status != 202) {
                        pendingFutures.remove(key)
                                .completeExceptionally(new IllegalStateException("webservice call failed with status:" + status));
                    }
                })
                .exceptionally(th -> {
                    // The key may already be gone, for example taken by the non-202 branch or by
                    // the webhook side, so the local future is used instead; completeExceptionally
                    // does nothing to a future that is already complete. This stage also catches a
                    // web service call that fails or throws.
                    var toRemove = pendingFutures.remove(key);
                    if (toRemove == null) toRemove = responseIdFromWebHookFuture;
                    toRemove.completeExceptionally(new RuntimeException("Some unknown error occured: ", th));
                    return null;
                });
        // Completes normally only when the webhook side completes it with an Id, and nothing here
        // sets a timeout.
        return responseIdFromWebHookFuture;
    }

}
