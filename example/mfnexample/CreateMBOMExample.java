package mfnexample;

import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;

import jakarta.json.bind.JsonbBuilder;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import space3dstub.Space3dStandIn;

/**
 * Creates the MBOM of the sample desk on the 3DSpace stand-in, prints it, runs the side calls and
 * stops: run with mvn -q test-compile exec:java.
 */
public class CreateMBOMExample {

  public static void main(String[] args) throws Exception {
    var dir = Path.of("example");
    var settings = new Properties();
    try (var reader = new FileReader(dir.resolve("example.properties").toFile())) {
      settings.load(reader);
    }
    var input = JsonbBuilder.create()
        .fromJson(Files.readString(dir.resolve("create-mbom-input.json")), ProcessChildrenDto.class);
    try (var standIn = Space3dStandIn.start(dir.resolve("sample-tree.json"), 200)) {
      settings.setProperty("SPACE.url", standIn.spaceUrl());
      settings.setProperty("CAS.url", standIn.casUrl());
      // False selects RestClientWithCasAnd200SmsHelper, and each call through the JAX-RS client
      // gets a one-minute read timeout.
      try (var host = new MfnHost(settings, false, Duration.ofMinutes(1))) {
        var requestor = host.requestor;
        // withPreferences must finish before processChildren, which reads the baseline states and
        // DM preferences from the context; each get throws TimeoutException if its future is still
        // open after its limit.
        var ctx = host.withPreferences(host.newContext("demo-user")).get(1, TimeUnit.MINUTES);
        var result = requestor.processChildren(ctx, input).get(5, TimeUnit.MINUTES);

        System.out.println("== Result of processChildren, per product occurrence path");
        // Copying into a TreeMap sorts the lines by path key, so the output order does not depend
        // on the result map's own ordering.
        new TreeMap<>(result).forEach((path, outcome) -> System.out.println(path + " -> " + outcome));

        // Titles are fetched once per reference: the root plus every created instance's reference,
        // with duplicates removed, so root M and two instances of R give [M, R].
        var refs = Stream.concat(Stream.of(input.rootMfgRefId),
            standIn.createdInstances().stream().map(Space3dStandIn.MbomInstance::referencePID)).distinct().toList();
        var titles = requestor.getRefTitles(ctx, refs).get(1, TimeUnit.MINUTES);
        System.out.println("== MBOM created on the stand-in (instance: reference 'title')");
        printTree(input.rootMfgRefId, "", standIn.createdInstances(), titles);

        var details = new SLILCreationDetails();
        details.prdRefPID = input.rootPrdRefId;
        details.mbomRefPID = input.rootMfgRefId;
        // The created and products lists follow createdReferences in the same order, so position i
        // in each describes the same new reference.
        var created = standIn.createdReferences().stream().map(Space3dStandIn.MbomReference::pid).toList();
        var products = standIn.createdReferences().stream().map(Space3dStandIn.MbomReference::productRefPID).toList();
        System.out.println("== Side calls");
        System.out.println("checkAndCreateScopeILLinksForTopNode: "
            + requestor.checkAndCreateScopeILLinksForTopNode(ctx, details).get(1, TimeUnit.MINUTES));
        System.out.println("doesMBOMHaveChildren(" + input.rootMfgRefId + "): "
            + requestor.doesMBOMHaveChildren(ctx, input.rootMfgRefId).get(1, TimeUnit.MINUTES));
        // Unlike the other calls, getOwner gives its value directly and is not awaited.
        System.out.println("getOwner: " + requestor.getOwner(ctx));
        System.out.println("getNotifMessages4CreateMBOM: "
            + requestor.getNotifMessages4CreateMBOM(ctx, created, products).get(1, TimeUnit.MINUTES));
        System.out.println("getRefTitles: " + requestor.getRefTitles(ctx, created).get(1, TimeUnit.MINUTES));
      }
    }
  }

  /**
   * Prints the children of parentPID by scanning the whole list and then recursing into each
   * child's reference, adding four spaces of indent per level. A reference with no title prints as
   * 'null'.
   */
  private static void printTree(String parentPID, String indent, List<Space3dStandIn.MbomInstance> instances,
      Map<String, String> titles) {
    for (var instance : new ArrayList<>(instances)) {
      if (instance.parentPID().equals(parentPID)) {
        System.out.println(indent + "+ " + instance.pid() + ": " + instance.referencePID() + " '"
            + titles.get(instance.referencePID()) + "'");
        printTree(instance.referencePID(), indent + "    ", instances, titles);
      }
    }
  }
}
