// Stand-in for 3DSpace and its CAS ticket service, not the real server: test and example code only.
package space3dstub;

import com.lanvebex.createMBOMOnCloud.DeformableProductMFN.ProductPayloadDTO;
import com.lanvebex.restWebServicesBase.RestClientHelper;
import com.lanvebex.restWebServicesBase.dto.createMBOM.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.JsonObject;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.json.bind.JsonbException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * A plain HTTP stand-in for 3DSpace and the CAS on-behalf ticket service, on 127.0.0.1 and a free
 * port. Each 3DSpace call must carry an unused ticket or a known session cookie. Direct calls are
 * answered in the HTTP body; the others get an empty accepted answer, and their JSON result goes
 * to the JMS reply queue (or reply URL) the request names. Every answer is computed from the data
 * file and what earlier calls created.
 */
public final class Space3dStandIn implements AutoCloseable {

  public record MbomReference(String pid, String title, String type, String productRefPID) {}

  public record MbomInstance(String pid, String referencePID, String parentPID, String prdOccPath,
      boolean implementLink) {}

  /** One HTTP request received; query is the raw query string, null when the URL has none. */
  public record Call(String method, String path, String query, boolean withTicket, boolean withSessionCookie,
      int status) {}

  private static final String SPACE_ROOT = "/3dspace";
  private static final String CAS_ROOT = "/cas";
  private static final String DELMODELER = "/resources/dsmfg/private/V0/invoke/delmodeler/";
  private static final String DEFORMABLE = "/resources/product/navigation/deformable/";
  private static final String SESSION_COOKIE = "JSESSIONID";
  private static final Type STRINGS = new ArrayList<String>() {}.getClass().getGenericSuperclass();

  /** The request as an operation reads it. */
  private record Request(String body, Map<String, String> query) {}

  /** An operation answers in the HTTP body (direct) or through the reply meta. */
  private record Operation(boolean direct, Function<Request, Object> answer) {}

  private final Jsonb jsonb = JsonbBuilder.create();
  private final ExecutorService executor;
  private final HttpServer server;
  private final ReplyDelivery replies;
  private final Space3dState state;
  private final int acceptedStatus;
  private final Map<String, Operation> operations = new HashMap<>();
  private final Map<String, Integer> statusOverrides = new ConcurrentHashMap<>();
  private final Map<String, Duration> answerDelays = new ConcurrentHashMap<>();
  private final Set<String> openTickets = ConcurrentHashMap.newKeySet();
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private final AtomicInteger ticketCount = new AtomicInteger();
  private final List<Call> calls = new CopyOnWriteArrayList<>();

  private Space3dStandIn(Path dataFile, int acceptedStatus) throws IOException {
    this.state = new Space3dState(StandInData.read(dataFile, jsonb));
    this.acceptedStatus = acceptedStatus;
    var threadCount = new AtomicInteger();
    this.executor = Executors.newCachedThreadPool(runnable -> {
      var thread = new Thread(runnable, "space3d-stand-in-" + threadCount.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    });
    this.replies = new ReplyDelivery(executor);
    registerOperations();
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    this.server.setExecutor(executor);
    this.server.createContext("/", this::handle);
    this.server.start();
  }

  /**
   * Starts on 127.0.0.1, free port, with the data file; acceptedStatus (200 or 202) is the HTTP
   * status of the calls answered through a reply.
   */
  public static Space3dStandIn start(Path dataFile, int acceptedStatus) throws IOException {
    return new Space3dStandIn(dataFile, acceptedStatus);
  }

  public String spaceUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + SPACE_ROOT;
  }

  public String casUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + CAS_ROOT;
  }

  /** Calls of that operation (last path segment) answer this status; 2xx or 504 still deliver the reply. */
  public void overrideStatus(String operation, int status) {
    statusOverrides.put(operation, status);
  }

  /** The HTTP answer of that operation is sent after this delay; the reply still goes at once. */
  public void delayAnswer(String operation, Duration delay) {
    answerDelays.put(operation, delay);
  }

  /** In creation order. */
  public List<MbomReference> createdReferences() {
    return state.references();
  }

  /** In creation order. */
  public List<MbomInstance> createdInstances() {
    return state.instances();
  }

  /** MBOM item PID to product reference PID, from the data file and the links created since. */
  public Map<String, String> scopeLinks() {
    return state.scopeLinkMap();
  }

  public int ticketsIssued() {
    return ticketCount.get();
  }

  /** Every HTTP request received, in order. */
  public List<Call> calls() {
    return List.copyOf(calls);
  }

  @Override
  public void close() {
    server.stop(0);
    replies.close();
    executor.shutdownNow();
  }

  // ---- operations ----

  /** The body as the given type; an empty or unreadable body is a bad request. */
  private <T> T bodyAs(Request request, Type type) {
    return Optional.ofNullable(request.body()).filter(body -> !body.isBlank())
        .map(body -> jsonb.<T>fromJson(body, type)).orElseThrow(() -> new IllegalArgumentException("no body"));
  }

  private List<String> pids(Request request) {
    return bodyAs(request, STRINGS);
  }

  private List<String> references(Request request) {
    return Optional.ofNullable(this.<ProductPayloadDTO>bodyAs(request, ProductPayloadDTO.class).references)
        .orElseThrow(() -> new IllegalArgumentException("The request names no references"));
  }

  /**
   * JSON-B reads a map into a HashMap; actions are handled in the order of their keys in the body,
   * the tree order the caller sorted them into.
   */
  private <V> Map<String, V> inBodyOrder(Request request, Map<String, V> actions) {
    var ordered = new LinkedHashMap<String, V>();
    Optional.ofNullable(this.<JsonObject>bodyAs(request, JsonObject.class).get("instantiationActions"))
        .filter(JsonObject.class::isInstance).map(json -> ((JsonObject) json).keySet()).orElseGet(Set::of)
        .forEach(key -> Optional.ofNullable(actions).map(map -> map.get(key))
            .ifPresent(value -> ordered.put(key, value)));
    return ordered;
  }

  private void direct(String path, Function<Request, Object> answer) {
    operations.put(path, new Operation(true, answer));
  }

  private void replied(String name, Function<Request, Object> answer) {
    operations.put(DELMODELER + name, new Operation(false, answer));
  }

  private void registerOperations() {
    direct(DELMODELER + "getPhantomNodeAttributeConditions", r -> state.phantomConditions());
    direct(DELMODELER + "checkIfMBOMExists", r -> state.hasChildren(Optional.ofNullable(r.query().get("mfgId"))
        .orElseThrow(() -> new IllegalArgumentException("mfgId is missing"))));
    direct(DELMODELER + "getRefTitles", r -> state.refTitles(pids(r)));
    direct(DEFORMABLE + "isDeformed", r -> state.isDeformed(references(r)));
    direct(DEFORMABLE + "getDeformedFromReferences", r -> state.deformedFromReferences(references(r)));
    replied("checkAndCreateScopeILLinks", r -> state.checkAndCreateScopeILLinks(bodyAs(r, SLILCreationDetails.class)));
    replied("expandTillNonPhantom", r -> state.expandTillNonPhantom(bodyAs(r, PrdExpandInput.class)));
    replied("getBaseLineStateValues", r -> state.baseLineStates());
    replied("getDMServerPreferences", r -> state.dmServerPreferences());
    replied("getScopedMfgPIDsWithoutObsoleteState", r -> state.scopedMfgPIDsWithoutObsoleteState(
        bodyAs(r, ScopedMfgPIDsWithoutObsoleteStateInputDTO.class)));
    replied("getEssentialRefAttributesByADK", r -> state.essentialRefAttributes(pids(r)));
    replied("getRefIDFromPIDs", r -> state.refIDFromPIDs(pids(r)));
    replied("getChildInstPIDs", r -> state.childInstPIDs(pids(r)));
    replied("getRefAttributes", r -> state.refAttributes(pids(r)));
    replied("getEngMadeFrom", r -> state.engMadeFrom(pids(r)));
    replied("isLeafFromRefPIDs", r -> state.isLeaf(pids(r)));
    replied("computeActionsWithOpenness",
        r -> state.computeActionsWithOpenness(bodyAs(r, ActionsOpennessComputeInput.class)));
    replied("getMfgTypeBelonging", r -> state.mfgTypeBelonging(pids(r)));
    replied("getAggMfgItemWorkUnderStatuses", r -> state.aggMfgItemWorkUnderStatuses(pids(r)));
    replied("getNotifMessages4CreateMBOM", r -> state.notifMessages(bodyAs(r, NotifMessagesInput.class)));
    replied("createReferencesFromActions", r -> {
      CreateRefsInputDTO input = bodyAs(r, CreateRefsInputDTO.class);
      input.instantiationActions = inBodyOrder(r, input.instantiationActions);
      return state.createReferencesFromActions(input);
    });
    replied("createImplementingMfgItemsAndLinks", r -> {
      CreateInstancesAndLinksFromActionsInput input = bodyAs(r, CreateInstancesAndLinksFromActionsInput.class);
      input.instantiationActions = inBodyOrder(r, input.instantiationActions);
      return state.createImplementingMfgItemsAndLinks(input);
    });
  }

  // ---- HTTP ----

  private void handle(HttpExchange exchange) {
    try (exchange) {
      var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      var path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
      if (path.equals(CAS_ROOT + "/api/onbehalf/ticket")) {
        answerTicket(exchange, body);
      } else if (path.startsWith(SPACE_ROOT + "/")) {
        answerSpace(exchange, path.substring(SPACE_ROOT.length()), body);
      } else {
        answer(exchange, 404, Optional.empty(), false, false);
      }
    } catch (IOException | RuntimeException e) {
      System.err.println("Space3dStandIn: " + exchange.getRequestURI() + " failed: " + e);
    }
  }

  /** The CAS on-behalf ticket service: a new single-use ticket for the configured service credentials. */
  private void answerTicket(HttpExchange exchange, String body) throws IOException {
    Map<?, ?> request;
    try {
      request = Optional.ofNullable(jsonb.<Map<?, ?>>fromJson(body, Map.class))
          .orElseThrow(IllegalArgumentException::new);
    } catch (JsonbException | IllegalArgumentException e) {
      answer(exchange, 400, Optional.empty(), false, false);
      return;
    }
    if (!state.acceptsService(request.get("service"), request.get("servicePassword"))) {
      answer(exchange, 401, Optional.empty(), false, false);
      return;
    }
    var ticket = "ST-" + ticketCount.incrementAndGet() + "-" + UUID.randomUUID();
    openTickets.add(ticket);
    answer(exchange, 200, Optional.of(jsonb.toJson(Map.of("ticket", ticket))), false, false);
  }

  /**
   * A 3DSpace call: authenticate, pick the status, compute the result only when that status
   * delivers one, and give it in the body (direct) or through the reply meta.
   */
  private void answerSpace(HttpExchange exchange, String relativePath, String body) throws IOException {
    var query = queryOf(exchange.getRequestURI().getRawQuery());
    var ticket = Optional.ofNullable(query.get(RestClientHelper.TICKET_PARAM));
    var knownSession = sessionCookies(exchange).anyMatch(sessions::contains);
    var operation = Optional.ofNullable(operations.get(relativePath));
    if (operation.isEmpty()) {
      answer(exchange, 404, Optional.empty(), ticket.isPresent(), knownSession);
      return;
    }
    var newSession = ticket.filter(openTickets::remove).map(t -> UUID.randomUUID().toString());
    if (newSession.isEmpty() && !knownSession) {
      answer(exchange, 401, Optional.empty(), ticket.isPresent(), false);
      return;
    }
    newSession.ifPresent(session -> {
      sessions.add(session);
      exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
    });
    var name = relativePath.substring(relativePath.lastIndexOf('/') + 1);
    var direct = operation.get().direct();
    int status = statusOverrides.getOrDefault(name, direct ? 200 : acceptedStatus);
    Optional<String> result = Optional.empty();
    if (status / 100 == 2 || status == 504) {
      try {
        result = Optional.of(jsonb.toJson(operation.get().answer().apply(new Request(body, query))));
      } catch (JsonbException | IllegalArgumentException | NullPointerException e) {
        status = 400; // unreadable, or lacking what the operation needs
      }
    }
    if (!direct) {
      result.ifPresent(json -> ReplyDelivery.replyMetaOf(exchange.getRequestHeaders()::getFirst)
          .ifPresent(meta -> replies.deliver(meta, json)));
      result = Optional.empty();
    }
    Optional.ofNullable(answerDelays.get(name)).ifPresent(delay -> sleep(delay));
    answer(exchange, status, result, ticket.isPresent(), knownSession);
  }

  /** Records the call, then sends the status and the JSON body if any. */
  private void answer(HttpExchange exchange, int status, Optional<String> json, boolean withTicket,
      boolean withSessionCookie) throws IOException {
    var uri = exchange.getRequestURI();
    calls.add(new Call(exchange.getRequestMethod(), uri.getPath(), uri.getRawQuery(), withTicket, withSessionCookie,
        status));
    var bytes = json.map(text -> text.getBytes(StandardCharsets.UTF_8)).orElse(new byte[0]);
    json.ifPresent(text -> exchange.getResponseHeaders().set("Content-Type", "application/json"));
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  private static void sleep(Duration delay) {
    try {
      Thread.sleep(delay.toMillis());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** The first value of each query parameter, decoded. */
  private static Map<String, String> queryOf(String rawQuery) {
    var query = new HashMap<String, String>();
    Optional.ofNullable(rawQuery).stream().flatMap(q -> Arrays.stream(q.split("&"))).filter(p -> !p.isEmpty())
        .map(p -> p.split("=", 2)).forEach(kv -> query.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""));
    return query;
  }

  /**
   * The session ids in the Cookie headers; the client writes them as "$Version=1;JSESSIONID=abc",
   * so pairs are split on ';' and ',' and names starting with '$' are skipped.
   */
  private static java.util.stream.Stream<String> sessionCookies(HttpExchange exchange) {
    return Optional.ofNullable(exchange.getRequestHeaders().get("Cookie")).orElseGet(List::of).stream()
        .flatMap(header -> Arrays.stream(header.split("[;,]"))).map(String::trim)
        .filter(pair -> !pair.startsWith("$")).map(pair -> pair.split("=", 2))
        .filter(kv -> kv.length == 2 && kv[0].trim().equals(SESSION_COOKIE)).map(kv -> kv[1].trim().replace("\"", ""));
  }
}
