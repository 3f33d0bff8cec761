/*
 * Drives the MBOM creation jobs from their start. Each test first calls start, which loads a
 * Space3dStandIn from a JSON tree under src/test/resources/trees and builds an MfnHost against its
 * SPACE and CAS URLs in either 200 or 202 mode. The test then calls the host's requestor or helper
 * and checks two things: the returned map keyed by comma-joined occurrence paths, and what
 * Space3dStandIn recorded (created references and instances, scope links, calls, tickets). stop
 * closes both after every test, so each test must have called start.
 */
package com.lanvebex.createMBOMOnCloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import mfnexample.MfnHost;
import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import space3dstub.Space3dStandIn;

/**
 * Jobs 1 and 2 from their start, through the module's classes as the host joins them, on the
 * 3DSpace stand-in and an embedded broker.
 */
class CreateMBOMJobsTest {

  /**
   * Phantom rule passed as XML in the 200-mode tests: a node counts as phantom when V_IsPhantom is
   * "true". The 202 test passes null instead, and its phantom conditions are then fetched from
   * 3DSpace through getPhantomNodeAttributeConditions.
   */
  private static final String PHANTOM_XML =
      "<PhantomNodeConfig><Condition attribute=\"V_IsPhantom\" value=\"true\"/></PhantomNodeConfig>";

  /**
   * Assigned by start and closed by stop, so each test gets its own Space3dStandIn and host.
   */
  private Space3dStandIn standIn;
  private MfnHost host;

  /**
   * The accepted status goes to Space3dStandIn and also selects the host mode: exactly 202 gives
   * the 202 helper, and any other value gives the 200 helper. The one-second duration is shorter
   * than the three-second delays the timeout tests inject.
   */
  private void start(String tree, int acceptedStatus, String servicePassword) throws Exception {
    standIn = Space3dStandIn.start(Path.of("src/test/resources/trees", tree), acceptedStatus);
    var settings = new Properties();
    settings.setProperty("SPACE.url", standIn.spaceUrl());
    settings.setProperty("CAS.url", standIn.casUrl());
    settings.setProperty("oba.servicePassword", servicePassword);
    host = new MfnHost(settings, acceptedStatus == 202, Duration.ofSeconds(1));
  }

  @AfterEach
  void stop() throws Exception {
    host.close();
    standIn.close();
  }

  /**
   * Bounds every wait to 60 seconds, so a reply that never arrives fails the test with a
   * TimeoutException instead of hanging. A failed future surfaces as ExecutionException, which
   * replyOrFailure and the credentials test unwrap through getCause.
   */
  private static <T> T await(java.util.concurrent.CompletableFuture<T> future) throws Exception {
    return future.get(60, TimeUnit.SECONDS);
  }

  /**
   * The MFG root also serves as topRootMfgItemPID. The "MI-" prefix reappears in created titles,
   * for example "MI-Tube" for PRD-TUBE.
   */
  private static ProcessChildrenDto input(String prdRoot, String mfgRoot, String scopeCreation, String xml) {
    var dto = new ProcessChildrenDto();
    dto.rootPrdRefId = prdRoot;
    dto.rootMfgRefId = mfgRoot;
    dto.topRootMfgItemPID = mfgRoot;
    dto.mfgItemPrefix = "MI-";
    dto.scopeCreation = scopeCreation;
    dto.xmlPhantomNodeConfig = xml;
    return dto;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> entry(Map<String, Object> result, String occPath) {
    return (Map<String, Object>) result.get(occPath);
  }

  /**
   * Keys each created reference by the product reference it was made from. Collectors.toMap throws
   * IllegalStateException on a repeated productRefPID, so two creations for one product would also
   * fail the test.
   */
  private Map<String, Space3dStandIn.MbomReference> createdByProduct() {
    return standIn.createdReferences().stream()
        .collect(Collectors.toMap(Space3dStandIn.MbomReference::productRefPID, Function.identity()));
  }

  /**
   * Runs once per scope mode; only the scope-link assertion on the tube depends on it.
   */
  @ParameterizedTest
  @ValueSource(strings = {"ForLeafChildren", "None"})
  void createsTheMBOMLevelByLevelWithThe200Helper(String scopeCreation) throws Exception {
    start("bike.json", 200, "s3cret");
    // The context is awaited through withPreferences before processChildren receives it.
    var ctx = await(host.withPreferences(host.newContext("alice")));
    var result = await(host.requestor.processChildren(ctx, input("PRD-BIKE", "MFG-BIKE", scopeCreation, PHANTOM_XML)));

    var created = createdByProduct();
    // Comparing the whole key set means exactly these five products got new references, and
    // nothing else did.
    assertEquals(java.util.Set.of("PRD-FRAME", "PRD-WHEEL", "PRD-GEARBOX", "PRD-TUBESET", "PRD-TUBE"), created.keySet());
    // The tube set has a child (I-TUBE) and becomes an assembly; the leaf tube becomes a Provide.
    assertEquals("DELAsmAssemblyModelDisciplines/CreateAssembly", created.get("PRD-TUBESET").type());
    assertEquals("DELAsmAssemblyModelDisciplines/Provide", created.get("PRD-TUBE").type());
    assertEquals("MI-Tube", created.get("PRD-TUBE").title());
    // third level: the tube is instantiated under the tube set's new reference, with its scope unless None
    var tube = entry(result, "I-FRAME,I-TUBESET,I-TUBE");
    assertEquals("Done", tube.get("status"));
    // The tube's parent is the reference created for the tube set one level up, so that level must
    // have been created before this one.
    assertEquals(created.get("PRD-TUBESET").pid(), tube.get("parentPID"));
    // scopeLinks maps a created MBOM PID to its product PID; with "None" no link is made and get
    // returns null.
    assertEquals(scopeCreation.equals("None") ? null : "PRD-TUBE", standIn.scopeLinks().get(created.get("PRD-TUBE").pid()));
    // the single scoped item is reused, its obsolete twin left out
    assertEquals("MFG-FORK", entry(result, "I-FRAME,I-FORK").get("mbomRefPID"));
    // ambiguous: the first created released item is reused, with the warning
    var saddle = entry(result, "I-SADDLE");
    assertEquals("MFG-SADDLE-R1", saddle.get("mbomRefPID"));
    assertTrue(saddle.get("warnings").toString().contains("considered the first created 'Saddle MI A1'"));
    // Reuse shows as an instance of the existing MFG-SADDLE-R1 placed under the MFG root, not as a
    // new reference.
    assertTrue(standIn.createdInstances().stream()
        .anyMatch(i -> i.referencePID().equals("MFG-SADDLE-R1") && i.parentPID().equals("MFG-BIKE")));
    // ambiguous with no item in a valid state
    assertTrue(entry(result, "I-BELL").get("messages").toString().contains("none of them are in valid maturity state"));
    // the phantom wheel set is gone through; the wheel's new item is controlled by a change action
    assertEquals("Done", entry(result, "I-WHEELS,I-WHEEL-F").get("status"));
    assertTrue(entry(result, "I-WHEELS,I-WHEEL-F,I-RIM").get("messages").toString()
        .contains("controlled by ChangeAction but no ChangeAction was provided"));
    // a failed instance: its children are not processed
    assertEquals("Failed", entry(result, "I-GEAR").get("status"));
    assertFalse(result.containsKey("I-GEAR,I-COG"));
  }

  @Test
  void createsTheMBOMWithThe202HelperPhantomsFrom3DSpaceAndTheRowPreference() throws Exception {
    start("car.json", 202, "s3cret");
    var ctx = await(host.withPreferences(host.newContext("alice")));
    var result = await(host.requestor.processChildren(ctx, input("PRD-CAR", "MFG-CAR", "ForAllChildren", null)));

    var created = createdByProduct();
    // the deformed hose gets the deformed type although it has a child; made-from gives a material
    assertEquals("DELAsmAssemblyModelDisciplines/Provide", created.get("PRD-HOSE").type());
    assertEquals("DELAsmAssemblyModelDisciplines/CreateMaterial", created.get("PRD-BRACKET").type());
    assertEquals("DELAsmAssemblyModelDisciplines/CreateAssembly", created.get("PRD-SEAT").type());
    // The clamp is instantiated under the hose's new reference, so a deformed node still has its
    // children placed beneath it.
    assertEquals(created.get("PRD-HOSE").pid(), entry(result, "I-BODY,I-HOSE,I-CLAMP").get("parentPID"));
    assertEquals(created.get("PRD-SEAT").pid(), entry(result, "I-SEAT,I-CUSHION").get("parentPID"));
    // Keeps the text after the last '/' of each recorded path, which is the operation name.
    // containsAll then only requires each of the four operations to have been called at least
    // once.
    var operations = standIn.calls().stream().map(c -> c.path().substring(c.path().lastIndexOf('/') + 1)).toList();
    assertTrue(operations.containsAll(List.of("getPhantomNodeAttributeConditions", "getEngMadeFrom", "isDeformed",
        "getDeformedFromReferences")));
  }

  @Test
  void sideCallsOfTheRequestor() throws Exception {
    start("bike.json", 200, "s3cret");
    var ctx = host.newContext("alice");
    var requestor = host.requestor;

    var details = new SLILCreationDetails();
    details.prdRefPID = "PRD-FRAME";
    details.mbomRefPID = "MFG-BIKE";
    // The result map reports scopeCreated, and Space3dStandIn records the link from MFG-BIKE to
    // PRD-FRAME.
    assertEquals(true, await(requestor.checkAndCreateScopeILLinksForTopNode(ctx, details)).get("scopeCreated"));
    assertEquals("PRD-FRAME", standIn.scopeLinks().get("MFG-BIKE"));

    // Both answers are read from bike.json as Space3dStandIn serves it; nothing is created in this
    // test.
    assertTrue(await(requestor.doesMBOMHaveChildren(ctx, "MFG-FORK")));
    assertFalse(await(requestor.doesMBOMHaveChildren(ctx, "MFG-BIKE")));

    assertEquals("alice", requestor.getOwner(ctx));
    var anonymous = host.newContext("bob");
    // Once an AttributePrincipalImpl is stored under "attributePrincipal" for bob, getOwner throws
    // IllegalStateException. For alice's context, by contrast, it returns "alice".
    anonymous.ctxPut("attributePrincipal", new AttributePrincipalImpl("bob"));
    assertThrows(IllegalStateException.class, () -> requestor.getOwner(anonymous));

    // Two product PIDs are passed for one MBOM reference; the message for MFG-FORK states a count
    // out of those two.
    var notif = await(requestor.getNotifMessages4CreateMBOM(ctx, List.of("MFG-FORK"), List.of("PRD-FORK", "PRD-BIKE")));
    assertTrue(notif.get("MFG-FORK").get("message").contains("1 of the 2"));

    // One call mixes a product PID and an MBOM PID and returns titles for both.
    assertEquals(Map.of("PRD-BIKE", "Bike", "MFG-FORK", "Fork MI"),
        await(requestor.getRefTitles(ctx, List.of("PRD-BIKE", "MFG-FORK"))));
  }

  /**
   * Waits for a reply of getRefIDFromPIDs through the helper, and tells whether the waiter was
   * dropped afterwards.
   */
  private Map.Entry<String, Boolean> replyOrFailure(WebServiceContext4App ctx) throws Exception {
    // The reply meta is created first so that waitForResponseFromJMS can wait for the JMS reply to
    // the POST it triggers. A failed wait becomes the cause's message, so callers compare a plain
    // string in both cases.
    var meta = host.helper.createReplyMeta4JMSQueue(ctx);
    var uri = URI.create(standIn.spaceUrl() + "/resources/dsmfg/private/V0/invoke/delmodeler/getRefIDFromPIDs");
    String outcome;
    try {
      outcome = await(host.helper.waitForResponseFromJMS(meta,
          () -> host.helper.httpPOSTAsyncAsPerReplyMeta(ctx, meta, uri, Service.SPACE, "[\"I-FRAME\"]")));
    } catch (ExecutionException e) {
      outcome = e.getCause().getMessage();
    }
    // After the wait ends, a waiter is registered again for the same meta; its first value is the
    // flag the tests compare with true.
    var dropped = host.replyWaiter.putMessageWaiter(meta, host.executor).v1();
    return Map.entry(outcome, dropped);
  }

  @Test
  void the200HelperWaitsAfter200Or504OrATimeoutAndFailsOtherwise() throws Exception {
    start("bike.json", 200, "s3cret");
    var ctx = host.newContext("alice");
    assertEquals("{\"I-FRAME\":\"PRD-FRAME\"}", replyOrFailure(ctx).getKey());
    standIn.overrideStatus("getRefIDFromPIDs", 504);
    assertEquals("{\"I-FRAME\":\"PRD-FRAME\"}", replyOrFailure(ctx).getKey());
    standIn.overrideStatus("getRefIDFromPIDs", 200);
    // The status is reset to 200 before the delay, so this case checks the timeout on its own.
    standIn.delayAnswer("getRefIDFromPIDs", Duration.ofSeconds(3));
    assertEquals("{\"I-FRAME\":\"PRD-FRAME\"}", replyOrFailure(ctx).getKey());
    // The delay is reset before the remaining status cases so they do not time out first.
    standIn.delayAnswer("getRefIDFromPIDs", Duration.ZERO);
    standIn.overrideStatus("getRefIDFromPIDs", 202);
    assertEquals("webservice call failed with status: 202", replyOrFailure(ctx).getKey());
    standIn.overrideStatus("getRefIDFromPIDs", 500);
    assertEquals(Map.entry("webservice call failed with status: 500", true), replyOrFailure(ctx));
  }

  @Test
  void the202HelperWaitsAfter202OnlyAndDropsTheWaiterOtherwise() throws Exception {
    start("bike.json", 202, "s3cret");
    var ctx = host.newContext("alice");
    assertEquals("{\"I-FRAME\":\"PRD-FRAME\"}", replyOrFailure(ctx).getKey());
    for (int status : new int[] {200, 504}) {
      standIn.overrideStatus("getRefIDFromPIDs", status);
      assertEquals("webservice call failed with status: " + status, replyOrFailure(ctx).getKey());
    }
    standIn.overrideStatus("getRefIDFromPIDs", 500);
    assertEquals(Map.entry("webservice call failed with status: 500", true), replyOrFailure(ctx));
    standIn.overrideStatus("getRefIDFromPIDs", 202);
    standIn.delayAnswer("getRefIDFromPIDs", Duration.ofSeconds(3));
    assertTrue(replyOrFailure(ctx).getKey().contains("HttpTimeoutException"));
  }

  @Test
  void refusedServiceCredentialsFailWithTheOnBehalfMessageAndSendNoRequest() throws Exception {
    // The wrong service password makes the on-behalf login fail.
    start("bike.json", 200, "wrong");
    var failure = assertThrows(ExecutionException.class,
        () -> await(host.requestor.getRefTitles(host.newContext("alice"), List.of("PRD-BIKE"))));
    assertTrue(failure.getCause().getMessage().startsWith("On-Behalf Authentication failed for URL"));
    // No recorded path starts with "/3dspace", so the failure happens before any 3DSpace request
    // is sent.
    assertTrue(standIn.calls().stream().noneMatch(c -> c.path().startsWith("/3dspace")));
  }

  @Test
  void aSecondCallReusesTheSessionCookieInsteadOfANewTicket() throws Exception {
    start("bike.json", 200, "s3cret");
    // Two separate contexts for the same user.
    await(host.requestor.getRefTitles(host.newContext("alice"), List.of("PRD-BIKE")));
    await(host.requestor.getRefTitles(host.newContext("alice"), List.of("PRD-FRAME")));
    // Only one ticket is issued across both calls, and the last call carries the session cookie
    // without a ticket, so the cookie is kept beyond a single context.
    assertEquals(1, standIn.ticketsIssued());
    var last = standIn.calls().get(standIn.calls().size() - 1);
    assertTrue(last.withSessionCookie() && !last.withTicket());
  }
}
