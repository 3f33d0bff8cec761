package com.lanvebex.restWebServicesBase.auth;

import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;

import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Keeps the session cookies each service sets, so that later calls reuse the session instead of
 * asking CAS for a new ticket.
 */
public class WebServiceCallerWithCookieManagement {

  private final Map<Service, List<Cookie>> sessionCookies = new ConcurrentHashMap<>();

  /**
   * With cookies kept for the service, makes the cookie call; when the service answers 401 to it,
   * the cookies are dropped and the ticket call is made instead. Without cookies, makes the ticket
   * call and keeps the cookies its answer sets. The follow-up steps run on the executor.
   */
  public CompletableFuture<Response> callHttpEndpointAsync(Service service,
      Function<List<Cookie>, CompletableFuture<Response>> cookieCall,
      Supplier<CompletableFuture<Response>> ticketCall, ExecutorService exec) {
    var cookies = sessionCookies.get(service);
    if (cookies == null) {
      return callWithTicket(service, ticketCall, exec);
    }
    return cookieCall.apply(cookies).thenComposeAsync(response -> {
      if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
        response.close();
        sessionCookies.remove(service, cookies);
        return callWithTicket(service, ticketCall, exec);
      }
      return CompletableFuture.completedFuture(response);
    }, exec);
  }

  private CompletableFuture<Response> callWithTicket(Service service,
      Supplier<CompletableFuture<Response>> ticketCall, ExecutorService exec) {
    return ticketCall.get().thenApplyAsync(response -> {
      List<Cookie> newCookies = response.getCookies().values().stream()
          .map(c -> new Cookie.Builder(c.getName()).value(c.getValue()).build()).toList();
      if (!newCookies.isEmpty()) {
        sessionCookies.put(service, newCookies);
      }
      return response;
    }, exec);
  }
}
