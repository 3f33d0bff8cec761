/*
 * Tests base rules without Space3dStandIn. They cover choosing among ambiguous items by baseline
 * state and creation time, tree-order sorting of occurrence paths, two default methods of
 * ISpace3dRequestor, and collecting phantom conditions from XML. They also cover how
 * WebServiceCallerWithCookieManagement chooses between cookie and ticket calls, driven by counting
 * suppliers.
 */
package com.lanvebex.restWebServicesBase;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.auth.WebServiceCallerWithCookieManagement;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.mbomHelpers.AmbigResolverWithBaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.EbomMbomInfo;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.lanvebex.restWebServicesBase.space3dRequestor.ISpace3dRequestor;
import com.lanvebex.restWebServicesBase.utils.DeclarativeXmlPhantomCfg;
import com.lanvebex.restWebServicesBase.utils.OccPathComparatorByTreeOrder;
import com.lanvebex.restWebServicesBase.utils.OccPathHolder;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class BaseRulesTest {

  @Nested
  class AmbiguityResolver {

    /**
     * In these tests RELEASED beats FROZEN, which beats IN_WORK, and an OBSOLETE item is never
     * chosen.
     */
    final BaseLineState bl = new BaseLineState("RELEASED", "FROZEN", "IN_WORK", "OBSOLETE");
    /**
     * Per item PID, the "current" state and "originated" time that the resolver reads.
     */
    final Map<String, Map<ShortAttribute, String>> attrs = new HashMap<>();

    void item(String pid, String state, String originated) {
      var m = new HashMap<ShortAttribute, String>();
      m.put(ShortAttribute.ofName("current"), state);
      m.put(ShortAttribute.ofName("originated"), originated);
      attrs.put(pid, m);
    }

    /**
     * Each call uses a new resolver over the shared attribute map.
     */
    Optional<String> resolve(String... pids) {
      return new AmbigResolverWithBaseLineState().getItemPIDAfterResolvingAmbiguity(List.of(pids), bl, attrs);
    }

    @Test
    void releasedBeforeFrozenBeforeInWork() {
      item("W", "IN_WORK", "2019-01-01T00:00:00Z");
      item("F", "FROZEN", "2020-01-01T00:00:00Z");
      item("R", "RELEASED", "2021-01-01T00:00:00Z");
      // State wins over age: W is the oldest, yet R is chosen while it is present, and F once R is
      // gone.
      assertEquals(Optional.of("R"), resolve("W", "F", "R"));
      assertEquals(Optional.of("F"), resolve("W", "F"));
      assertEquals(Optional.of("W"), resolve("W"));
    }

    @Test
    void firstCreatedAmongEqualsThenFirstListed() {
      item("A", "FROZEN", "2021-05-01T00:00:00Z");
      item("B", "FROZEN", "2020-05-01T00:00:00Z");
      item("C", "FROZEN", null);
      item("D", "FROZEN", "2020-05-01T00:00:00Z");
      // A, B and D are frozen and C is frozen with no time. B and D tie on the earliest time, and
      // B is listed before D, so B wins; A is later and C, with no time, loses.
      assertEquals(Optional.of("B"), resolve("C", "A", "B", "D"));
      // The tie between D and B goes to the first listed.
      assertEquals(Optional.of("D"), resolve("D", "B"));
    }

    @Test
    void emptyWhenNoItemIsInABaselineState() {
      item("O", "OBSOLETE", "2020-01-01T00:00:00Z");
      // O is obsolete and "unknown" has no attributes, so the result is empty and no exception is
      // thrown.
      assertEquals(Optional.empty(), resolve("O", "unknown"));
    }
  }

  @Test
  void treeOrderSortPutsParentsFirstAndSiblingsByOrderAcrossLevels() {
    var order = Map.of("I1", 1.0, "I2", 2.0, "I3", 3.0, "I4", 0.5);
    var comparator = new OccPathComparatorByTreeOrder(order);
    var paths = List.of("I9", "I2", "I1,I3", "I1", "I2,I4", "I1,I4", "I1,I3,I4");
    var sorted = paths.stream().map(OccPathHolder::fromString)
        .sorted(Comparator.comparing(OccPathHolder::occPathArr, comparator)).map(OccPathHolder::occPathStr).toList();
    assertEquals(List.of("I1", "I1,I4", "I1,I3", "I1,I3,I4", "I2", "I2,I4", "I9"), sorted);
  }

  @Nested
  class Space3dRequestorDefaults {

    /**
     * Overrides nothing, so only the interface's default methods run.
     */
    final ISpace3dRequestor requestor = new ISpace3dRequestor() {};

    @Test
    void removeNextActionsOfFailedDropsOnlyTheFailedSubtrees() {
      var next = new LinkedHashMap<String, MfgItemInstantiationInformationDTO>();
      for (var path : List.of("I1", "I1,I2", "I10", "I10,I3", "I5,I1", "I5,I6", "I5,I6,I7", "I5")) {
        next.put(path, new MfgItemInstantiationInformationDTO());
      }
      var kept = requestor.removeNextActionsOfFailed(next, List.of("I1", "I5,I6"));
      assertEquals(List.of("I10", "I10,I3", "I5,I1", "I5"), List.copyOf(kept.keySet()));
      assertSame(next.get("I10"), kept.get("I10"));
    }

    @Test
    void nextParentsKeepOrderAndSkipPathsWithoutReference() {
      var children = new LinkedHashMap<String, String>();
      children.put("I2", "M2");
      children.put("I3", "M3");
      children.put("I1", "M1");
      var infos = requestor.getNextParentsEbomMbomInfos(children, Map.of("I1", "R1", "I2", "R2"));
      assertEquals(List.of(new EbomMbomInfo("I2", "R2", "M2"), new EbomMbomInfo("I1", "R1", "M1")), infos);
    }
  }

  @Test
  void phantomConfigCollectsConditionValuesPerAttributeAndFailsOnMalformedXml() {
    var ctx = new WebServiceContext4App("corr-1", true);
    var xml = "<PhantomNodeConfig><Condition attribute=\"V_IsPhantom\" value=\"true\"/>"
        + "<Group><Condition attribute=\"Type\" value=\"Kit\"/></Group>"
        + "<Condition attribute=\"V_IsPhantom\" value=\"yes\"/></PhantomNodeConfig>";
    var conditions = DeclarativeXmlPhantomCfg.getInstance(ctx, xml).getNodeAttributeConditionsAsync().join();
    assertEquals(Map.of("V_IsPhantom", List.of("true", "yes"), "Type", List.of("Kit")), conditions.attributeConditions);

    var failed = DeclarativeXmlPhantomCfg.getInstance(ctx, "<PhantomNodeConfig><Condition").getNodeAttributeConditionsAsync();
    assertTrue(failed.isCompletedExceptionally());
    assertThrows(CompletionException.class, failed::join);
  }

  @Test
  void cookieCallReusesTheSessionAndFallsBackToTicketOn401() throws Exception {
    var exec = Executors.newSingleThreadExecutor();
    try {
      var caller = new WebServiceCallerWithCookieManagement();
      var ticketCalls = new AtomicInteger();
      var cookieCalls = new AtomicInteger();
      var cookiesSent = new ArrayList<List<Cookie>>();
      // Only the first ticket call answers with a JSESSIONID cookie; later ticket calls set no
      // cookie.
      var ticketCall = (java.util.function.Supplier<CompletableFuture<Response>>) () -> CompletableFuture.completedFuture(
          ticketCalls.incrementAndGet() == 1
              ? Response.ok().cookie(new NewCookie.Builder("JSESSIONID").value("s1").build()).build()
              : Response.ok().build());
      // The first cookie call succeeds and every later one answers 401.
      java.util.function.Function<List<Cookie>, CompletableFuture<Response>> cookieCall = cookies -> {
        cookiesSent.add(cookies);
        return CompletableFuture.completedFuture(cookieCalls.incrementAndGet() == 1 ? Response.ok().build() : Response.status(401).build());
      };
      // Each run expects status 200, so the 401 answer in the third run never reaches the caller.
      Runnable call = () -> assertEquals(200, caller.callHttpEndpointAsync(Service.SPACE, cookieCall, ticketCall, exec).join().getStatus());

      call.run(); // no cookies yet: ticket call, keeps JSESSIONID
      assertEquals(List.of(1, 0), List.of(ticketCalls.get(), cookieCalls.get()));
      call.run(); // cookie call with the kept cookie
      assertEquals(List.of(1, 1), List.of(ticketCalls.get(), cookieCalls.get()));
      assertEquals(List.of(new Cookie.Builder("JSESSIONID").value("s1").build()), cookiesSent.get(0));
      call.run(); // 401 to the cookie call: falls back to the ticket call
      // The third run counts one more of each: the cookie call answered 401, and the ticket call
      // then answered 200 with no cookie.
      assertEquals(List.of(2, 2), List.of(ticketCalls.get(), cookieCalls.get()));
      call.run(); // cookies were dropped and the new ticket answer set none: ticket call again
      assertEquals(List.of(3, 2), List.of(ticketCalls.get(), cookieCalls.get()));
    } finally {
      // shutdownNow runs even when an assertion fails, so the executor's thread does not outlive
      // the test.
      exec.shutdownNow();
    }
  }
}
