// Stand-in for 3DSpace and its CAS ticket service, not the real server: test and example code only.
package space3dstub;

import com.lanvebex.restWebServicesBase.dto.BaseLineStateDTO;
import com.lanvebex.restWebServicesBase.dto.DgtMfgPreferencesDTO;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.dto.createMBOM.*;
import com.lanvebex.restWebServicesBase.helpers.Utils;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.MfgItemInstantionAction;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Stream;

import space3dstub.Space3dStandIn.MbomInstance;
import space3dstub.Space3dStandIn.MbomReference;
import space3dstub.StandInData.Product;

/**
 * What the stand-in knows: the data file (never changed) and the MBOM references, instances and
 * scope links made since it started; each operation computes its answer from them. Methods that
 * touch the created part are synchronized, so concurrent calls see one consistent state.
 */
final class Space3dState {

  /** Fixed width, so that creation times sort as text. */
  private static final DateTimeFormatter ORIGINATED = DateTimeFormatter
      .ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

  /** A scope link from an MBOM item to the product reference it implements. */
  private record ScopeLink(String mfgPID, String prdRefPID) {}

  /** A reference made by createReferencesFromActions, with its creation time. */
  private record Created(MbomReference reference, String originated) {}

  private final StandInData data;
  private final List<Created> references = new ArrayList<>();
  private final List<MbomInstance> instances = new ArrayList<>();
  private final List<ScopeLink> scopeLinks = new ArrayList<>();
  private Instant lastCreation = Instant.EPOCH;

  Space3dState(StandInData data) {
    this.data = data;
    data.mfgItems.forEach((pid, item) -> listOf(item.scopes).forEach(prd -> scopeLinks.add(new ScopeLink(pid, prd))));
  }

  boolean acceptsService(Object serviceName, Object servicePassword) {
    return data.acceptsService(serviceName, servicePassword);
  }

  synchronized List<MbomReference> references() {
    return references.stream().map(Created::reference).toList();
  }

  synchronized List<MbomInstance> instances() {
    return List.copyOf(instances);
  }

  /** MBOM item to product reference; a later link of the same item wins. */
  synchronized Map<String, String> scopeLinkMap() {
    var links = new LinkedHashMap<String, String>();
    scopeLinks.forEach(link -> links.put(link.mfgPID(), link.prdRefPID()));
    return Collections.unmodifiableMap(links);
  }

  // ---- lookups ----

  private static <T> List<T> listOf(List<T> list) {
    return Optional.ofNullable(list).orElseGet(List::of);
  }

  /** The entries of the keys that have a value, in the order of the keys. */
  private static <V> Map<String, V> byKey(List<String> keys, Function<String, Optional<V>> valueOf) {
    var map = new LinkedHashMap<String, V>();
    listOf(keys).forEach(key -> valueOf.apply(key).ifPresent(value -> map.put(key, value)));
    return map;
  }

  private Optional<Product> product(String pid) {
    return Optional.ofNullable(pid).map(data.products::get);
  }

  private Optional<StandInData.MfgItem> mfgItem(String pid) {
    return Optional.ofNullable(pid).map(data.mfgItems::get);
  }

  private Optional<Created> created(String pid) {
    return references.stream().filter(c -> c.reference().pid().equals(pid)).findFirst();
  }

  private Optional<String> title(String pid) {
    return product(pid).map(p -> p.title).or(() -> mfgItem(pid).map(item -> item.title))
        .or(() -> created(pid).map(c -> c.reference().title()));
  }

  private Optional<String> referenceOfInstance(String instPID) {
    return Optional.ofNullable(data.instances.get(instPID)).map(inst -> inst.reference)
        .or(() -> instances.stream().filter(i -> i.pid().equals(instPID)).findFirst().map(MbomInstance::referencePID));
  }

  private boolean hasProductChildren(String refPID) {
    return data.instances.values().stream().anyMatch(i -> i.parent.equals(refPID));
  }

  /** Product instances under the reference in file order, then MBOM instances made under it. */
  private List<String> childInstances(String refPID) {
    return Stream.concat(
        data.instances.entrySet().stream().filter(e -> e.getValue().parent.equals(refPID)).map(Map.Entry::getKey),
        instances.stream().filter(i -> refPID.equals(i.parentPID())).map(MbomInstance::pid)).toList();
  }

  private boolean hasScopeLink(String mfgPID, String prdRefPID) {
    return scopeLinks.contains(new ScopeLink(mfgPID, prdRefPID));
  }

  private void addScopeLink(String mfgPID, String prdRefPID) {
    if (!hasScopeLink(mfgPID, prdRefPID)) {
      scopeLinks.add(new ScopeLink(mfgPID, prdRefPID));
    }
  }

  /** The maturity state; references made here are in work. */
  private Optional<String> currentState(String mfgPID) {
    return mfgItem(mfgPID).map(item -> item.current).or(() -> created(mfgPID).map(c -> data.baseLineStates.inWork));
  }

  // ---- settings ----

  NodeConfigXMLAttributeConditions phantomConditions() {
    return new NodeConfigXMLAttributeConditions(data.phantomConditions);
  }

  BaseLineStateDTO baseLineStates() {
    return data.baseLineStates;
  }

  DgtMfgPreferencesDTO dmServerPreferences() {
    return data.dmServerPreferences;
  }

  Map<String, ProcessTypeBelonging> mfgTypeBelonging(List<String> types) {
    return byKey(types, type -> Optional.ofNullable(data.mfgTypeBelonging.get(type)));
  }

  // ---- product structure ----

  synchronized Map<String, String> refTitles(List<String> pids) {
    return byKey(pids, this::title);
  }

  synchronized Map<String, String> refIDFromPIDs(List<String> instPIDs) {
    return byKey(instPIDs, this::referenceOfInstance);
  }

  synchronized Map<String, List<String>> childInstPIDs(List<String> refPIDs) {
    return byKey(refPIDs, ref -> Optional.of(childInstances(ref)));
  }

  synchronized Map<String, Boolean> isLeaf(List<String> refPIDs) {
    return byKey(refPIDs, ref -> Optional.of(childInstances(ref).isEmpty()));
  }

  Map<String, Map<String, Object>> refAttributes(List<String> refPIDs) {
    return byKey(refPIDs, ref -> product(ref).map(p -> {
      var attributes = new LinkedHashMap<String, Object>(Optional.ofNullable(p.attributes).orElseGet(Map::of));
      attributes.put("title", p.title);
      attributes.put("revision", p.revision);
      attributes.put("type", p.type);
      attributes.values().removeIf(Objects::isNull);
      return attributes;
    }));
  }

  Map<String, List<Map<String, String>>> engMadeFrom(List<String> refPIDs) {
    return byKey(refPIDs, ref -> Optional.of(listOf(product(ref).map(p -> p.madeFrom).orElse(null))));
  }

  /**
   * The non-phantom children of the product, going through phantom ones; paths are relative to the
   * product, and the maps name the instances on the listed paths.
   */
  ChildrenOccurencesDetails expandTillNonPhantom(PrdExpandInput input) {
    var conditions = Optional.ofNullable(input.phantomConditions).map(c -> c.attributeConditions).orElse(null);
    var details = new ChildrenOccurencesDetails(new ArrayList<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
    Optional.ofNullable(input.prdRefPID)
        .ifPresent(ref -> expandInto(details, ref, "", Optional.ofNullable(conditions).orElseGet(Map::of)));
    return details;
  }

  private void expandInto(ChildrenOccurencesDetails details, String refPID, String pathPrefix,
      Map<String, List<String>> conditions) {
    data.instances.forEach((instPID, instance) -> {
      if (!instance.parent.equals(refPID)) {
        return;
      }
      var path = pathPrefix.isEmpty() ? instPID : pathPrefix + "," + instPID;
      details.instRefIdMap.put(instPID, instance.reference);
      details.parsedInstTreeOrderMap.put(instPID, Optional.ofNullable(instance.treeOrder).orElse(0.0));
      var listedBefore = details.childrenOccurences.size();
      if (isPhantom(instance.reference, conditions)) {
        expandInto(details, instance.reference, path, conditions);
      } else {
        details.childrenOccurences.add(path);
      }
      // a phantom with nothing non-phantom below it is on no listed path
      if (details.childrenOccurences.size() == listedBefore) {
        details.instRefIdMap.remove(instPID);
        details.parsedInstTreeOrderMap.remove(instPID);
      }
    });
  }

  /** Phantom when one of its attributes has one of the values the conditions list for it. */
  private boolean isPhantom(String refPID, Map<String, List<String>> conditions) {
    var attributes = product(refPID).map(p -> p.attributes).orElse(null);
    return Optional.ofNullable(attributes).filter(attrs -> conditions.entrySet().stream().anyMatch(
        c -> attrs.containsKey(c.getKey()) && listOf(c.getValue()).contains(attrs.get(c.getKey())))).isPresent();
  }

  Map<String, Object> isDeformed(List<String> refPIDs) {
    return Map.of("results", refPIDs.stream().map(ref -> Map.of("reference", ref,
        "isDeformed", product(ref).map(p -> p.deformedFrom != null).orElse(false))).toList());
  }

  Map<String, Object> deformedFromReferences(List<String> refPIDs) {
    var results = new ArrayList<Map<String, Object>>();
    refPIDs.forEach(ref -> product(ref).map(p -> p.deformedFrom).ifPresent(base -> {
      var deformedFrom = new LinkedHashMap<String, String>(Map.of("reference", base));
      product(base).ifPresent(p -> deformedFrom.put("PLMEntity.V_Name", p.title));
      results.add(Map.of("reference", ref, "deformedFrom", deformedFrom));
    }));
    return Map.of("results", results);
  }

  // ---- manufacturing items ----

  synchronized boolean hasChildren(String mfgPID) {
    return instances.stream().anyMatch(i -> mfgPID.equals(i.parentPID()))
        || mfgItem(mfgPID).map(item -> item.hasChildren).orElse(false);
  }

  synchronized Map<String, Object> checkAndCreateScopeILLinks(SLILCreationDetails details) {
    Objects.requireNonNull(details.prdRefPID, "prdRefPID");
    Objects.requireNonNull(details.mbomRefPID, "mbomRefPID");
    var existed = hasScopeLink(details.mbomRefPID, details.prdRefPID);
    addScopeLink(details.mbomRefPID, details.prdRefPID);
    return Map.of("prdRefPID", details.prdRefPID, "mbomRefPID", details.mbomRefPID, "scopeExisted", existed,
        "scopeCreated", !existed);
  }

  /** Every requested reference gets its scoped items, less those in the requestor's (obsolete) state. */
  synchronized Map<String, List<String>> scopedMfgPIDsWithoutObsoleteState(
      ScopedMfgPIDsWithoutObsoleteStateInputDTO input) {
    return byKey(input.instanceRefIds, ref -> Optional.of(scopeLinks.stream()
        .filter(link -> link.prdRefPID().equals(ref)).map(ScopeLink::mfgPID).distinct()
        .filter(pid -> currentState(pid).filter(state -> state.equals(input.requestorMfgIdentifier)).isEmpty())
        .toList()));
  }

  synchronized Map<String, Map<String, String>> essentialRefAttributes(List<String> mfgPIDs) {
    return byKey(mfgPIDs, pid -> {
      var item = mfgItem(pid);
      var created = created(pid);
      if (item.isEmpty() && created.isEmpty()) {
        return Optional.empty();
      }
      var attributes = new LinkedHashMap<String, String>();
      title(pid).ifPresent(title -> attributes.put("PLMEntity.V_Name", title));
      item.map(i -> i.revision).or(() -> created.map(c -> "A")).ifPresent(r -> attributes.put("revision", r));
      currentState(pid).ifPresent(state -> attributes.put("current", state));
      item.map(i -> i.originated).or(() -> created.map(Created::originated))
          .ifPresent(time -> attributes.put("originated", time));
      return Optional.of(attributes);
    });
  }

  /** Items of the data file have their own status, references made here the status set on their product. */
  synchronized Map<String, String> aggMfgItemWorkUnderStatuses(List<String> mfgPIDs) {
    return byKey(mfgPIDs, pid -> Optional.of(mfgItem(pid).map(item -> item.workUnderStatus)
        .or(() -> created(pid).flatMap(c -> product(c.reference().productRefPID()))
            .map(p -> p.createdItemWorkUnderStatus))
        .orElse("isValid")));
  }

  /** k counts the engineering references the MBOM item has a scope link to. */
  synchronized Map<String, Map<String, String>> notifMessages(NotifMessagesInput input) {
    var ebomRefIds = listOf(input.ebomRefIds);
    return byKey(input.mbomRefIds, mbomRefId -> {
      var title = title(mbomRefId).orElse(mbomRefId);
      var scoped = ebomRefIds.stream().filter(ebomRefId -> hasScopeLink(mbomRefId, ebomRefId)).count();
      return Optional.of(Map.of("title", title, "message",
          "%s was created for %d of the %d engineering references".formatted(title, scoped, ebomRefIds.size())));
    });
  }

  /** No customer openness code: the proposals come back unchanged. */
  ActionProposalsDTO computeActionsWithOpenness(ActionsOpennessComputeInput input) {
    return Optional.ofNullable(input.proposals).orElseGet(ActionProposalsDTO::new);
  }

  // ---- MBOM creation ----

  /**
   * Makes the references the Create actions need, resolving virtual IDs, and fills each action's
   * MBOM reference. The output's virtual ID map holds only what this call resolved.
   */
  synchronized CreateRefsOutputDTO createReferencesFromActions(CreateRefsInputDTO input) {
    var output = new CreateRefsOutputDTO();
    var resolved = new HashMap<String, String>(Optional.ofNullable(input.virtualIDToMBOMRefMap).orElseGet(Map::of));
    var prefix = Optional.ofNullable(input.mfgItemPrefix).orElse("");
    input.instantiationActions.forEach((occPath, action) -> {
      var prdRefPID = referenceOfInstance(Utils.getInstPIDFromOccPath(occPath));
      prdRefPID.ifPresent(prd -> output.prdOccPathToRefPIDMap.put(occPath, prd));
      if (action.action == MfgItemInstantionAction.Create) {
        var virtualID = Optional.ofNullable(action.virtualID);
        var mbomRefPID = virtualID.map(resolved::get).orElseGet(() -> {
          var pid = createReference(prefix + prdRefPID.flatMap(this::title).orElse(occPath), action.type, prdRefPID);
          virtualID.ifPresent(id -> {
            resolved.put(id, pid);
            output.virtualIDToMBOMRefMap.put(id, pid);
          });
          prdRefPID.filter(this::hasProductChildren).ifPresent(prd -> output.childrenMap.put(occPath, pid));
          return pid;
        });
        prdRefPID.filter(prd -> action.createScope).ifPresent(prd -> addScopeLink(mbomRefPID, prd));
        action.mbomRefPID = mbomRefPID;
      } else if (action.action == MfgItemInstantionAction.Reuse) {
        action.mbomRefPID = action.reuseReferenceID;
      }
      if (action.targetMfgItem == null) {
        action.targetMfgItem = Optional.ofNullable(action.targetMfgVirtualID).map(resolved::get).orElse(null);
      }
      output.instantiationActionsMap.put(occPath, action);
    });
    return output;
  }

  private String createReference(String title, String type, Optional<String> productRefPID) {
    // PIDs here are "MBOM-REF-" plus a running count from 1, so the third reference made is
    // MBOM-REF-3; 3DSpace instead gives each object a physical ID of 32 hexadecimal characters.
    var pid = "MBOM-REF-" + (references.size() + 1);
    var now = Instant.now().truncatedTo(ChronoUnit.MICROS);
    lastCreation = now.isAfter(lastCreation) ? now : lastCreation.plus(1, ChronoUnit.MICROS);
    references.add(new Created(new MbomReference(pid, title, type, productRefPID.orElse(null)),
        ORIGINATED.format(lastCreation)));
    return pid;
  }

  /**
   * Instantiates each Create or Reuse action's reference under its target item, unless its product
   * is set to fail; Ignore actions only report their messages.
   */
  synchronized CreateInstsAndLinksOutputDTO createImplementingMfgItemsAndLinks(
      CreateInstancesAndLinksFromActionsInput input) {
    var output = new CreateInstsAndLinksOutputDTO();
    input.instantiationActions.forEach((occPath, action) -> {
      var result = new LinkedHashMap<String, Object>();
      result.put("action", String.valueOf(action.action));
      if (action.action != MfgItemInstantionAction.Create && action.action != MfgItemInstantionAction.Reuse) {
        result.put("messages", listOf(action.errorMessages));
      } else if (referenceOfInstance(Utils.getInstPIDFromOccPath(occPath)).flatMap(this::product)
          .filter(p -> p.failInstantiation).isPresent()) {
        output.failedPrdOccPathStrList.add(occPath);
        result.put("status", "Failed");
      } else {
        // Instance PIDs follow the same running-count pattern ("MBOM-INST-1", "MBOM-INST-2" and so
        // on), unlike the 32-character hexadecimal physical IDs of 3DSpace.
        var instance = new MbomInstance("MBOM-INST-" + (instances.size() + 1), action.mbomRefPID,
            action.targetMfgItem, occPath, action.createImplement);
        instances.add(instance);
        result.put("status", "Done");
        result.put("mbomRefPID", instance.referencePID());
        result.put("mbomInstPID", instance.pid());
        result.put("parentPID", instance.parentPID());
        result.put("scopeCreated", action.createScope);
        result.put("implementLinkCreated", action.createImplement);
        result.put("warnings", listOf(action.warningMessages));
      }
      output.resultMap.put(occPath, result);
    });
    return output;
  }
}
