/*
 * Ties an HTTP submission to a later JMS reply, for endpoints that accept work with status 202.
 * waitForResponseFromJMS registers a waiter for the reply queue with messageReplyWaiter, then runs
 * the supplied web call. It returns a future for the reply text. Only a 202 keeps the waiter and
 * forwards its outcome. Any other status, and any failure of the call, including a timeout,
 * removes the waiter and fails the returned future.
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.auth.WebServiceCallerWithCookieManagement;
import com.lanvebex.restWebServicesBase.auth.oba.IOnBehalfPersistency;
import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.helpers.tuples.Tuple2;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;
import com.lanvebex.restWebServicesBase.jmsHelper.mdb.MessageReplyWaiter;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;

import jakarta.ws.rs.core.Response;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Implementation for Sms helper the first REST submission returns 202
 */
public class RestClientWithCasAnd202SmsHelper extends RestClientWithCasAndSmsHelperBase {

    private final ExecutorService defaultExecService;
    /**
     * Registry of pending reply waiters; every path that stops waiting calls removeFromWaiting
     * with the same replyMeta.
     */
    private final MessageReplyWaiter messageReplyWaiter;

    public RestClientWithCasAnd202SmsHelper(ExecutorService commonFixedThreadPool,
                                            ExecutorService defaultExecService,
                                            IRestfulClientService restfulClientService,
                                            IJsonbService jsonbService,
                                            ServiceURLRegistry serviceURLRegistry,
                                            WebServiceCallerWithCookieManagement wsCallerWithCookieManagement,
                                            IOnBehalfPersistency onBehalfPersistency,
                                            MessageReplyWaiter messageReplyWaiter) {
        super(commonFixedThreadPool, defaultExecService, restfulClientService, jsonbService, serviceURLRegistry,
            wsCallerWithCookieManagement, onBehalfPersistency);
        this.defaultExecService = defaultExecService;
        this.messageReplyWaiter = messageReplyWaiter;
    }

    @Override
    public CompletableFuture<String> waitForResponseFromJMS(ReplyMessageMeta<ReplyTo> replyMeta,
                                                            Supplier<CompletableFuture<Response>> operation) {
        // Only queue reply targets are supported; any other target fails at once, with no waiter
        // registered and no web call made.
        if (!replyMeta.isReplyToQueue()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                "waitForResponseFromJMS: replyMeta should be holding a queue"));
        }

        // asynchronously wait for the JMS reply
        CompletableFuture<String> jmsReplyFuture = new CompletableFuture<String>()
            .orTimeout(120, TimeUnit.MINUTES);

        // queue up for asynchronous delivery of JMS response
        Tuple2<Boolean, CompletableFuture<String>> ret = messageReplyWaiter.putMessageWaiter(replyMeta,
            defaultExecService);
        // v1 tells whether registration succeeded; v2 is the future the waiter completes with the
        // reply.
        boolean isSuccess = ret.v1();
        CompletableFuture<String> replyFuture = ret.v2();
        // When registration fails the web call is skipped, and the returned future only reflects
        // how replyFuture ends.
        if (!isSuccess) {
            replyFuture.whenComplete((v, t) -> {
                if (t != null) {
                    // obtrudeException forces this exception even if jmsReplyFuture already
                    // completed, for example through its 120-minute timeout.
                    jmsReplyFuture.obtrudeException(t);
                } else {
                    // safeguard if, for whatever reason, replyFuture completes without throwing an exception and
                    // returning a result
                    jmsReplyFuture.completeExceptionally(new IllegalStateException(
                        "messageReplyWaiter.putMessageWaiter was not successful"));
                }
            });
            return jmsReplyFuture;
        }

        // make the asynchronous web service call
        operation.get()
            .thenApply(resp -> {
                // Only the status is needed, so the response is closed before the status is
                // branched on.
                int respStatus = resp.getStatus();
                resp.close();
                return respStatus;
            })
            .thenAccept(respStatus -> {
                // wait for the JMS reply only if the response status is 202
                if (respStatus == 202) {
                    // http POST successful. Wait for JMS reply
                    replyFuture.whenComplete((v, t) -> {
                        // The reply text becomes the result; a failed waiter fails the returned
                        // future with the same exception.
                        if (t == null) {
                            jmsReplyFuture.complete(v);
                        } else {
                            jmsReplyFuture.completeExceptionally(t);
                        }
                    });
                } else {
                    // http POST failed for some other reason. Complete the jmsReplyFuture and clean up
                    messageReplyWaiter.removeFromWaiting(replyMeta);
                    // Any status other than 202 is an error here, even 200; a 200 gives
                    // "webservice call failed with status: 200".
                    jmsReplyFuture.completeExceptionally(
                        new IllegalStateException("webservice call failed with status: " + respStatus));
                }
            })
            .exceptionally(ex -> {
                // Every failure, timeouts included, removes the waiter and passes the exception
                // on, usually wrapped in a CompletionException.
                messageReplyWaiter.removeFromWaiting(replyMeta);
                jmsReplyFuture.completeExceptionally(ex);
                return null;
            });
        // Returned before the web call finishes; callers see only the JMS reply or a failure.
        return jmsReplyFuture;
    }
}
