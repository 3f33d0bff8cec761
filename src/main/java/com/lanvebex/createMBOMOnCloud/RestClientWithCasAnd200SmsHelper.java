/*
 * Ties an HTTP submission to a later JMS reply. waitForResponseFromJMS first registers a waiter
 * for the reply queue with messageReplyWaiter, then runs the supplied web call, and returns a
 * future for the reply text. A 200 or 504 status counts as accepted, as does a failure whose cause
 * chain is ProcessingException then HttpTimeoutException; in those cases the waiter's result or
 * failure is passed on. Any other status or failure removes the waiter and fails the returned
 * future. Because the waiter is registered first, it already exists while the call is in flight.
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

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.core.Response;

import java.net.http.HttpTimeoutException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Implementation for Sms helper the first REST submission returns 200
 */
public class RestClientWithCasAnd200SmsHelper extends RestClientWithCasAndSmsHelperBase {

    /**
     * Executor handed to putMessageWaiter; the same instance is also passed to the base class.
     */
    private final ExecutorService defaultExecService;

    /**
     * Registry of pending reply waiters; every path that stops waiting calls removeFromWaiting
     * with the same replyMeta.
     */
    private final MessageReplyWaiter messageReplyWaiter;

    public RestClientWithCasAnd200SmsHelper(ExecutorService commonFixedThreadPool,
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
        // When registration fails the web call is skipped; the returned future only mirrors
        // replyFuture's failure, or gets an IllegalStateException if replyFuture completes
        // normally.
        if (!isSuccess) {
            replyFuture.whenComplete((v, t) -> {
                if (t != null) {
                    // obtrudeException forces this exception even if jmsReplyFuture has already
                    // completed, for example after its 120-minute timeout.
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
                // wait for the JMS reply only if the response status is 200 or 504
                if (respStatus == 200 || respStatus == 504) {
                    // http POST successful. Wait for JMS reply
                    replyFuture.whenComplete((v, t) -> {
                        if (t == null) {
                            jmsReplyFuture.complete(v);
                        } else {
                            jmsReplyFuture.completeExceptionally(t);
                        }
                    });
                    // Returning here skips the cleanup below, so the waiter stays registered until
                    // the reply arrives.
                    return;
                }
                // http POST failed for some other reason. Complete the jmsReplyFuture
                messageReplyWaiter.removeFromWaiting(replyMeta);
                // The status goes into the message; a 404 gives "webservice call failed with
                // status: 404".
                jmsReplyFuture.completeExceptionally(
                    new IllegalStateException("webservice call failed with status: " + respStatus));
            })
            .exceptionally(ex -> {
                // Reached when the call's future or a later stage fails; the failure then arrives
                // wrapped in a CompletionException.
                ex.printStackTrace();
                // handle java.util.concurrent.CompletionException: jakarta.ws.rs.ProcessingException: HttpTimeoutException request timed out
                if (ex instanceof CompletionException completionEx) {
                    Throwable cause = completionEx.getCause();
                    if (cause != null && cause instanceof ProcessingException processingEx) {
                        Throwable causeProcessingEx = processingEx.getCause();
                        if (causeProcessingEx != null && causeProcessingEx instanceof HttpTimeoutException htte) {
                            // A client-side timeout is handled like a 200: the waiter stays
                            // registered and its outcome is forwarded.
                            System.out.println("Inner exception is of type java.net.http.HttpTimeoutException, so proceeding normally. Exception is : " + htte.getMessage());
                            // treat the timeout as accepted and wait for JMS reply
                            replyFuture.whenComplete((v, t) -> {
                                if (t == null) {
                                    jmsReplyFuture.complete(v);
                                } else {
                                    jmsReplyFuture.completeExceptionally(t);
                                }
                            });
                            return null;
                        }
                    }
                }

                // Any other failure stops the wait: the waiter is removed and the original
                // exception is passed on.
                messageReplyWaiter.removeFromWaiting(replyMeta);
                jmsReplyFuture.completeExceptionally(ex);
                return null;
            });
        // Returned before the web call finishes; orTimeout caps the total wait at 120 minutes.
        return jmsReplyFuture;
    }
}
