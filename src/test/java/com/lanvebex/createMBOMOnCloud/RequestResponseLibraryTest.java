/*
 * Exercises ServiceExecutioner, ResponseRepository and Client202WebHookBuilder against
 * Space3dStandIn serving bike.json. responseDatabase gives a test a fresh H2 in-memory database
 * with the ResponseTable schema. startWebhook serves the answers: it stores each one through
 * ResponseRepository and completes the matching future in a pending map it shares with the
 * builder, keyed by correlation id and request id. stop copes with tests that never call start or
 * startWebhook.
 */
package com.lanvebex.createMBOMOnCloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvebex.restWebServicesBase.auth.oba.OnBehalfAuthenticator;
import com.lanvebex.restWebServicesBase.auth.oba.OnBehalfCreds;
import com.lanvebex.restWebServicesBase.dto.BaseLineStateDTO;
import com.lanvebex.restWebServicesBase.helpers.Utils;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.sql.DataSource;

import mfnexample.MfnHost;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import space3dstub.Space3dStandIn;

/**
 * Jobs 3 to 5: ServiceExecutioner, ResponseRepository and Client202WebHookBuilder used as their
 * comments describe, against the 3DSpace stand-in.
 */
class RequestResponseLibraryTest {

  /**
   * Path of the delmodeler operations, appended to spaceUrl.
   */
  private static final String DELMODELER = "/resources/dsmfg/private/V0/invoke/delmodeler/";

  private Space3dStandIn standIn;
  private MfnHost host;
  private HttpServer webhook;

  /**
   * Exactly 202 selects the 202 helper; the ten-second duration leaves room for the webhook round
   * trips.
   */
  private void start(int acceptedStatus) throws Exception {
    standIn = Space3dStandIn.start(Path.of("src/test/resources/trees/bike.json"), acceptedStatus);
    var settings = new Properties();
    settings.setProperty("SPACE.url", standIn.spaceUrl());
    settings.setProperty("CAS.url", standIn.casUrl());
    settings.setProperty("oba.servicePassword", "s3cret");
    host = new MfnHost(settings, acceptedStatus == 202, Duration.ofSeconds(10));
  }

  @AfterEach
  void stop() throws Exception {
    // The repository test calls neither start nor startWebhook, so both fields can still be null
    // here. standIn is closed together with host because start assigns both.
    if (webhook != null) {
      webhook.stop(0);
    }
    if (host != null) {
      host.close();
      standIn.close();
    }
  }

  /**
   * An in-memory database with the shipped ResponseTable schema.
   */
  static DataSource responseDatabase() throws Exception {
    var dataSource = new JdbcDataSource();
    // nanoTime in the name gives each call its own database. DB_CLOSE_DELAY=-1 keeps the in-memory
    // database alive after the schema connection closes; without it H2 drops the database with its
    // last connection.
    dataSource.setURL("jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
    // The whole schema file is executed as a single statement string.
    var schema = new String(RequestResponseLibraryTest.class.getResourceAsStream("/ResponseTable.sql").readAllBytes(),
        StandardCharsets.UTF_8);
    try (var conn = dataSource.getConnection(); var stmt = conn.createStatement()) {
      stmt.execute(schema);
    }
    return dataSource;
  }

  /**
   * Obtains a transient token for alice through the host's services, with the same service
   * password start configured; an empty result fails the test through orElseThrow.
   */
  private String ticket() throws Exception {
    var url = URI.create(standIn.spaceUrl() + DELMODELER + "getRefTitles");
    return new OnBehalfAuthenticator(host.restfulClientService, host.jsonbService, host.registry)
        .getTransientToken("alice", new OnBehalfCreds("mfn", "s3cret"), url).get(10, TimeUnit.SECONDS).orElseThrow();
  }

  @Test
  void serviceExecutionerPostsAListWithTicketAndTenant() throws Exception {
    start(200);
    var url = standIn.spaceUrl() + DELMODELER + "getRefTitles";
    var client = host.restfulClientService.getClient();
    // invoke with two classes decodes the JSON object into a map with those key and value types.
    Map<String, String> titles = new ServiceExecutioner<String, String>(url, new ObjectMapper(), client)
        .addItems(List.of("PRD-BIKE", "PRD-FRAME")).withTicketAndTenant(ticket(), "T1")
        .invoke(String.class, String.class).get(10, TimeUnit.SECONDS);
    assertEquals(Map.of("PRD-BIKE", "Bike", "PRD-FRAME", "Frame"), titles);
    // The query of the last recorded call must carry both the ticket and the tenant.
    var query = standIn.calls().get(standIn.calls().size() - 1).query();
    assertTrue(query.contains("ticket=ST-") && query.contains("tenant=T1"), query);

    // invoke without classes returns the raw Response, whose body is the JSON text.
    var raw = new ServiceExecutioner<String, String>(url, new ObjectMapper(), client).addItem("PRD-TUBE")
        .withTicketAndTenant(ticket(), "T1").invoke().get(10, TimeUnit.SECONDS);
    assertEquals("{\"PRD-TUBE\":\"Tube\"}", raw.readEntity(String.class));

    // With a null ticket the answer is 401, and the recorded query is null, so the tenant is not
    // sent either.
    var unauthenticated = new ServiceExecutioner<String, String>(url, new ObjectMapper(), client).addItem("PRD-TUBE")
        .withTicketAndTenant(null, "T1").invoke().get(10, TimeUnit.SECONDS);
    assertEquals(401, unauthenticated.getStatus());
    assertEquals(null, standIn.calls().get(standIn.calls().size() - 1).query());
  }

  @Test
  void responseRepositoryStoresAndReadsBack() throws Exception {
    // Runs on a fresh database only; no host is started.
    var repository = new ResponseRepository(responseDatabase());
    // insertResponse returns the new row id, which is then used to read the row back both by id
    // and by the id pair.
    long id = repository.insertResponse("corr-1", "req-1", "{\"a\":1}").orElseThrow();
    assertEquals(Optional.of("{\"a\":1}"), repository.getResponseHavingId(id));
    assertEquals(Optional.of("{\"a\":1}"), repository.getResponseHaving("corr-1", "req-1"));
    assertEquals(Optional.of(id), repository.getResponseIdHaving("corr-1", "req-1"));
    // An id with no row yields an empty Optional rather than an exception.
    assertEquals(Optional.empty(), repository.getResponseHavingId(id + 1));
  }

  /**
   * The caller's webhook: stores the posted answer and completes the pending future with its row id.
   */
  private String startWebhook(DataSource dataSource, Map<String, CompletableFuture<Long>> pending) throws Exception {
    // Port 0 lets the system choose a free port, which is read back from getAddress to build the
    // URL.
    webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    webhook.createContext("/webhook", exchange -> {
      var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      var corrId = exchange.getRequestHeaders().getFirst("X-MFN-Correlation-Id");
      var reqId = exchange.getRequestHeaders().getFirst("X-MFN-Request-Id");
      // The answer is stored whether or not a future is pending for its key. A future, if any, is
      // removed and completed with the row id, so each one completes at most once.
      new ResponseRepository(dataSource).insertResponse(corrId, reqId, body)
          .flatMap(id -> Optional.ofNullable(pending.remove(Utils.generateKeyFromStringArgs(corrId, reqId)))
              .map(future -> future.complete(id)));
      // -1 means no response body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    webhook.start();
    return "http://127.0.0.1:" + webhook.getAddress().getPort() + "/webhook";
  }

  @Test
  void webHookBuilderHandsBackThe202Answer() throws Exception {
    start(202);
    var dataSource = responseDatabase();
    var pending = new ConcurrentHashMap<String, CompletableFuture<Long>>();
    var ctx = host.newContext("alice");
    // updatingPendingFuturesMap gives the builder the same map the webhook handler completes
    // futures from.
    var builder = Client202WebHookBuilder.create(ctx, startWebhook(dataSource, pending), dataSource,
        host.jsonbService.getJsonb()).updatingPendingFuturesMap(pending);
    var space = standIn.spaceUrl() + DELMODELER;

    // The builder passes the reply meta to the lambda, and toDto decodes the stored answer into
    // the DTO.
    var states = builder.webservice(meta -> host.helper.httpGETAsyncAsPerReplyMeta(ctx, meta,
        URI.create(space + "getBaseLineStateValues"), Service.SPACE)).toDto(BaseLineStateDTO.class);
    assertEquals("RELEASED", states.get(10, TimeUnit.SECONDS).released);

    builder.webservice(meta -> host.helper.httpPOSTAsyncAsPerReplyMeta(ctx, meta,
        URI.create(space + "getRefIDFromPIDs"), Service.SPACE, "[\"I-FRAME\"]"));
    // The builder is reused for a POST; toMap and toType both yield the same answer.
    assertEquals(Map.of("I-FRAME", "PRD-FRAME"), builder.toMap().get(10, TimeUnit.SECONDS));
    // The generic superclass of an anonymous HashMap subclass is the parameterized type
    // HashMap<String, String>, which toType uses as the target type.
    Map<String, String> typed = builder.<Map<String, String>>toType(new HashMap<String, String>() {}.getClass()
        .getGenericSuperclass()).get(10, TimeUnit.SECONDS);
    assertEquals("PRD-FRAME", typed.get("I-FRAME"));

    standIn.overrideStatus("getRefIDFromPIDs", 500);
    // A 500 answer fails the future with the status in the message, and no future is left in
    // pending.
    var failure = assertThrows(ExecutionException.class, () -> builder.toMap().get(10, TimeUnit.SECONDS));
    assertTrue(failure.getCause().getMessage().contains("status:500"));
    assertTrue(pending.isEmpty());

    // a service whose webhook has arrived before its 202 is handed back
    var repository = new ResponseRepository(dataSource);
    // The lambda polls the repository every 10 ms, up to 1000 times (about ten seconds), until the
    // webhook's row exists, and only then returns the reply. The builder therefore has to find an
    // answer that arrived before its 202.
    builder.webservice(meta -> {
      var reply = host.helper.httpGETAsyncAsPerReplyMeta(ctx, meta, URI.create(space + "getBaseLineStateValues"), Service.SPACE);
      for (int i = 0; i < 1000 && repository.getResponseIdHaving(meta.correlationId(), meta.requestId()).isEmpty(); i++) {
        LockSupport.parkNanos(10_000_000);
      }
      return reply;
    });
    assertEquals("RELEASED", builder.toDto(BaseLineStateDTO.class).get(10, TimeUnit.SECONDS).released);
  }
}
