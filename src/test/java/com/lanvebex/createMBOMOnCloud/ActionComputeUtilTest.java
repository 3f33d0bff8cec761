/*
 * Unit tests that fix ActionComputeUtil's MBOM action rules. They cover when a scope or an
 * implement link is wanted, how child occurrences become empty, reuse or ambiguous proposal
 * inputs, and how those inputs become default proposals. They also cover how proposals round-trip
 * through ActionProposalsDTO and how proposals turn into instantiation actions. The nested
 * Instantiation class records each proposal's classification, scope flag and work-under status in
 * maps that its run helper passes, with the proposals, to the util.
 */
package com.lanvebex.createMBOMOnCloud;

import static com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.MfgItemInstantionAction.Create;
import static com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.MfgItemInstantionAction.Ignore;
import static com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.MfgItemInstantionAction.Reuse;
import static com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.ParentWorkUnderStatus.isNotValid_As_InputCA_AggMfgCA_AreDifferernt;
import static com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.ParentWorkUnderStatus.isNotValid_As_NoInputCA_ButAggMfgIsControlledByCA;
import static com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.ParentWorkUnderStatus.isValid;
import static com.lanvebex.restWebServicesBase.utils.CreateMBOMBaseUtils.ASSEMBLY_TYPE;
import static com.lanvebex.restWebServicesBase.utils.CreateMBOMBaseUtils.LEAF_TYPE;
import static com.lanvebex.restWebServicesBase.utils.CreateMBOMBaseUtils.MADE_FROM_TYPE;
import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.createMBOMOnCloud.IMfgItemCreateOpennessNew.IActionProposal;
import com.lanvebex.createMBOMOnCloud.InstActionComputeInfo.EmptyInstActionComputeInfo;
import com.lanvebex.createMBOMOnCloud.proposals.*;
import com.lanvebex.createMBOMOnCloud.proposals.ProposalComputeInfo.*;
import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionProposalsDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessTypeBelonging;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.ChildrenDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.CreateMode;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.ParentWorkUnderStatus;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.ScopeCreation;
import com.lanvebex.restWebServicesBase.mbomHelpers.MfgItemInstantiationInformationCM;
import java.util.*;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ActionComputeUtilTest {

  /**
   * Compared only by identity, to show that the ambiguous input carries this exact object.
   */
  static final BaseLineState BL = new BaseLineState("RELEASED", "FROZEN", "IN_WORK", "OBSOLETE");
  /**
   * Non-empty, so the type and implement rules count it as made-from. Tests use assertSame to show
   * that the same list reaches the proposal.
   */
  static final List<Map<String, String>> MADE_FROM = List.of(Map.of("raw", "E1"));
  /**
   * Its key matches CreateMBOMBaseUtils.DEFORMED_TYPE_KEY, so "DeformType" is the type a deformed
   * part asks for.
   */
  static final Map<String, String> DEFORMED = Map.of("MfgDeformedType", "DeformType");

  /**
   * With None there is never a scope, and a transform gets none even under ForAllChildren.
   * ForLeafChildren needs subAssy or generation, as the first two ForLeafChildren rows show.
   * ForAllChildren with every flag false still gives true.
   */
  @ParameterizedTest(name = "{0} subAssy={1} transform={2} generation={3} -> {4}")
  @CsvSource({
      "ForAllChildren, true, true, true, false", // transform never gets a scope
      "None, true, false, true, false",
      "ForLeafChildren, true, false, false, true",
      "ForLeafChildren, false, false, true, true",
      "ForLeafChildren, false, false, false, false",
      "ForAllChildren, false, false, false, true"})
  void shouldCreateScope(ScopeCreation mode, boolean subAssy, boolean transform, boolean generation, boolean expected) {
    assertEquals(expected, ActionComputeUtil.shouldCreateScope(mode, subAssy, transform, generation));
  }

  @Test
  void shouldCreateImplement() {
    // ForAllChildren alone, ForLeafChildren with the first flag, or the second flag alone is
    // enough. With None and both flags false, only a non-empty deformed map (fourth argument) or
    // made-from list (fifth argument) makes it true.
    assertTrue(ActionComputeUtil.shouldCreateImplement(ScopeCreation.ForAllChildren, false, false, null, null));
    assertTrue(ActionComputeUtil.shouldCreateImplement(ScopeCreation.ForLeafChildren, true, false, null, null));
    assertTrue(ActionComputeUtil.shouldCreateImplement(ScopeCreation.None, false, true, null, null));
    // An empty map and an empty list count the same as absent ones.
    assertFalse(ActionComputeUtil.shouldCreateImplement(ScopeCreation.None, false, false, Map.of(), List.of()));
    assertTrue(ActionComputeUtil.shouldCreateImplement(ScopeCreation.None, false, false, null, MADE_FROM), "made-from forces it");
    assertTrue(ActionComputeUtil.shouldCreateImplement(ScopeCreation.ForLeafChildren, false, false, DEFORMED, null), "deformed forces it");
  }

  @Nested
  class CollectDefaultProposalPreReqs {

    /**
     * Fixes the target process "S", ForLeafChildren and BL, so only the children, the scoped map
     * and the mode vary between tests.
     */
    Map<String, ProposalComputeInfoBase> collect(ChildrenDetails details, Map<String, List<String>> scoped, CreateMode mode) {
      return ActionComputeUtil.collectDefaultProposalPreReqs(details, scoped, "S", mode, ScopeCreation.ForLeafChildren, BL);
    }

    EmptyProposalComputeInfo empty(CreateMode mode) {
      // Only the last instance, I1, is mapped, and the call still succeeds. So only the last
      // instance of a path is looked up, as the not-found test below confirms with I9.
      var details = new ChildrenDetails(List.of("I0,I1"), Map.of("I1", "R1"), Map.of());
      return (EmptyProposalComputeInfo) collect(details, Map.of("R1", List.of()), mode).get("I0,I1");
    }

    @Test
    void kindFollowsTheNumberOfScopedItems() {
      var details = new ChildrenDetails(List.of("I1", "I1,I2", "I3"), Map.of("I1", "R1", "I2", "R2", "I3", "R3"), Map.of());
      // The kind follows the size of the scoped list of the last instance's reference. Zero items
      // give empty, one gives reuse and two give ambiguous. For example, "I1,I2" leads to I2, then
      // R2, then [M1], which is a reuse.
      var infos = collect(details, Map.of("R1", List.of(), "R2", List.of("M1"), "R3", List.of("M2", "M3")), CreateMode.Make);
      assertEquals(Set.of("I1", "I1,I2", "I3"), infos.keySet());

      var empty = assertInstanceOf(EmptyProposalComputeInfo.class, infos.get("I1"));
      // The occurrence path is split on commas, so "I1,I2" becomes [I1, I2].
      assertEquals(List.of("I1"), empty.prdOccPath);
      // The target virtual ID is "VirtualIDPrefix" followed by the target process PID "S".
      assertEquals(List.of("I1", "R1", CreateMode.Make, ScopeCreation.ForLeafChildren, "S", "VirtualIDPrefixS"),
          Arrays.asList(empty.prdInstPID, empty.prdRefPID, empty.createMode, empty.scopeCreation, empty.targetProcessPID,
              empty.targetMfgItemVirtualID));

      var reuse = assertInstanceOf(ReUseProposalComputeInfo.class, infos.get("I1,I2"));
      assertEquals(List.of("I1", "I2"), reuse.prdOccPath);
      assertEquals(List.of("M1"), reuse.scopedMfgPIDs);
      assertEquals("VirtualIDPrefixS", reuse.targetMfgItemVirtualID);

      var ambiguous = assertInstanceOf(AmbiguousProposalComputeInfo.class, infos.get("I3"));
      assertEquals(List.of("M2", "M3"), ambiguous.scopedMfgPIDs);
      assertSame(BL, ambiguous.baseLineState);
      assertEquals("VirtualIDPrefixS", ambiguous.targetMfgItemVirtualID);
    }

    @Test
    void missingInstanceOrReferenceFailsWithItsMessage() {
      var noInst = new ChildrenDetails(List.of("I1,I9"), Map.of("I1", "R1"), Map.of());
      // The instance is checked first: I9 has no reference, so its message is the one raised.
      var e = assertThrows(RuntimeException.class, () -> collect(noInst, Map.of("R1", List.of()), CreateMode.Make));
      assertEquals("prdInstPID:I9 not found", e.getMessage());
      var noRef = new ChildrenDetails(List.of("I1"), Map.of("I1", "R1"), Map.of());
      // The reference is checked against the scoped map. R1 is absent there, since only R2 is
      // present, so the message names R1.
      e = assertThrows(RuntimeException.class, () -> collect(noRef, Map.of("R2", List.of()), CreateMode.Make));
      assertEquals("prdRefPID:R1 not found", e.getMessage());
    }

    @Test
    void creationTypeIsDeformedThenMadeFromThenCreateMode() {
      var info = empty(CreateMode.Make);
      // Precedence: a deformed map with MfgDeformedType wins. A map without that key falls back to
      // made-from. An empty made-from list and no deformed map fall back to the mode, where only a
      // non-leaf in Make mode gets the assembly type.
      assertEquals("DeformType", info.getCreationType(CreateMode.Make, false, MADE_FROM, DEFORMED));
      assertEquals(MADE_FROM_TYPE, info.getCreationType(CreateMode.Make, false, MADE_FROM, Map.of("other", "x")));
      assertEquals(ASSEMBLY_TYPE, info.getCreationType(CreateMode.Make, false, List.of(), null));
      assertEquals(LEAF_TYPE, info.getCreationType(CreateMode.Make, true, null, null));
      assertEquals(LEAF_TYPE, info.getCreationType(CreateMode.Buy, false, null, null));
    }

    @Test
    void scopeNeedAndLeafFollowTheMode() {
      var info = empty(CreateMode.Make);
      // belonging(transform, provide, leaf). A transform gets no scope even under ForAllChildren.
      // ForLeafChildren needs provide, leaf or the boolean flag. Buy with ForLeafChildren wants a
      // scope even for a transform, but Buy with None does not.
      assertFalse(info.needToCreateScope(CreateMode.Make, ScopeCreation.ForAllChildren, false, belonging(true, false, false)));
      assertTrue(info.needToCreateScope(CreateMode.Make, ScopeCreation.ForLeafChildren, false, belonging(false, true, false)));
      assertTrue(info.needToCreateScope(CreateMode.Make, ScopeCreation.ForLeafChildren, true, belonging(false, false, false)));
      assertFalse(info.needToCreateScope(CreateMode.Make, ScopeCreation.ForLeafChildren, false, belonging(false, false, false)));
      assertTrue(info.needToCreateScope(CreateMode.Buy, ScopeCreation.ForLeafChildren, false, belonging(true, false, false)));
      assertFalse(info.needToCreateScope(CreateMode.Buy, ScopeCreation.None, true, belonging(false, true, true)));

      assertTrue(info.isPrdLeaf(CreateMode.Buy, false), "outside Make every product is a leaf");
      assertFalse(info.isPrdLeaf(CreateMode.Make, false));
      assertTrue(info.isPrdLeaf(CreateMode.Make, true));
    }

    @Test
    void creationVirtualIdNamesTheReferenceOrIsNull() {
      var info = empty(CreateMode.Make);
      // Either flag true gives "VirtualIDPrefix" plus the reference R1. Both false give null.
      assertEquals("VirtualIDPrefixR1", info.getCreationMfgVirtualID(true, false));
      assertEquals("VirtualIDPrefixR1", info.getCreationMfgVirtualID(false, true));
      assertNull(info.getCreationMfgVirtualID(false, false));
    }
  }

  @Test
  void getDefaultProposalLeavesOutUncollectedAndReusesTheFirstScopedItem() {
    // Insertion order lets the test check which entries survive and that their order is kept: the
    // ambiguous "A" and the empty "E" yield no proposal.
    var infos = new LinkedHashMap<String, ProposalComputeInfoBase>();
    infos.put("A", new AmbiguousProposalComputeInfo(List.of("A"), "P", "V", List.of("M1", "M2"), BL));
    infos.put("E", new EmptyProposalComputeInfo(List.of("E"), "E", "RE", CreateMode.Make, ScopeCreation.None, "P", "V"));
    // With two scoped items, the first (M3) is the one reused, and the whole list is kept as the
    // terminal scoped list.
    var reuseInfo = new ReUseProposalComputeInfo(List.of("R"), "P", "V", List.of("M3", "M4"));
    reuseInfo.addTerminalProductChildrenInfo(List.of("C1"));
    // The terminal reference type is read from the "type" attribute.
    reuseInfo.addTerminalProductRefAttrsInfo(Map.of("type", "Part"));
    infos.put("R", reuseInfo);
    infos.put("C", new CreateProposalComputeInfo(List.of("C"), "T", "VC", MADE_FROM, DEFORMED, "P", "V"));
    var ignoreInfo = new IgnoreProposalComputeInfo(List.of("G"), "P", "V", List.of("M5"));
    ignoreInfo.addIgnoreMessage("why");
    infos.put("G", ignoreInfo);

    var proposals = ActionComputeUtil.getDefaultProposal(infos);

    assertEquals(List.of("R", "C", "G"), List.copyOf(proposals.keySet()));
    var reuse = (ReUseActionProposal) proposals.get("R");
    assertEquals("M3", reuse.getPIDOfItemToBeReUsed());
    assertEquals(List.of("M3", "M4"), reuse.getTerminalPrdScopedMfgItemPIDs());
    assertEquals(List.of("C1"), reuse.getTerminalPrdChildrenPIDs());
    assertEquals("Part", reuse.getTerminalPrdRefType());
    // Default proposals are marked as proposed by OOTB, as the create proposal below is too.
    assertTrue(reuse.getProposedByOOTB());
    var create = (CreateActionProposal) proposals.get("C");
    assertEquals(List.of("T", "VC", "P", "V"), List.of(create.getTypeToBeCreated(), create.getVirtualIDOfTypeToBeCreated(),
        create.getTargetMfgItemPID(), create.getTargetMfgItemVirtualID()));
    assertSame(MADE_FROM, create.getEngMadeFromProposal());
    assertSame(DEFORMED, create.getDeformedPartMap());
    assertTrue(create.getProposedByOOTB());
    var ignore = (IgnoreActionProposal) proposals.get("G");
    assertEquals(List.of("why"), ignore.ignoreMessages);
    assertEquals(List.of("M5"), ignore.getTerminalPrdScopedMfgItemPIDs());

    // A reuse input with no scoped item has no first item to reuse, so the call fails with
    // NoSuchElementException.
    var noScoped = Map.<String, ProposalComputeInfoBase>of("R", new ReUseProposalComputeInfo(List.of("R"), "P", "V", List.of()));
    assertThrows(NoSuchElementException.class, () -> ActionComputeUtil.getDefaultProposal(noScoped));
  }

  @Test
  void dtoRoundTripKeepsEachKindAndIgnoreBeatsReuseBeatsCreate() {
    // The last constructor argument is the OOTB flag: true here, false for the reuse proposal.
    var create = new CreateActionProposal(List.of("I1"), "P", "V", "T", "VC", MADE_FROM, DEFORMED, true);
    create.addTerminalProductChildrenInfo(List.of("C1"));
    create.addTerminalPrdScopedMfgItemPIDsInfo(List.of("M0"));
    create.addTerminalProductRefAttrsInfo(Map.of("type", "Part"));
    var reuse = new ReUseActionProposal(List.of("I2"), "P", "V", "M1", false);
    reuse.addTerminalPrdScopedMfgItemPIDsInfo(List.of("M1", "M2"));
    var ignore = new IgnoreActionProposal(List.of("I3"), "P", "V");
    ignore.addIgnoreMessage("m1");
    ignore.addTerminalProductChildrenInfo(List.of("C3"));

    // The DTO splits proposals by kind into three maps, each keyed by occurrence.
    var dto = ActionComputeUtil.actionProposalsToDTO(Map.of("I1", create, "I2", reuse, "I3", ignore));
    assertEquals(Set.of("I1"), dto.createProposals.keySet());
    assertEquals(Set.of("I2"), dto.reUseProposals.keySet());
    assertEquals(Set.of("I3"), dto.ignoreProposals.keySet());

    var back = ActionComputeUtil.dtoToActionProposals(dto);
    var c = (CreateActionProposal) back.get("I1");
    assertEquals(List.of("I1", "P", "V", "T", "VC"), List.of(c.getProductOccurrencesPIDList().get(0), c.getTargetMfgItemPID(),
        c.getTargetMfgItemVirtualID(), c.getTypeToBeCreated(), c.getVirtualIDOfTypeToBeCreated()));
    assertEquals(List.of(MADE_FROM, DEFORMED, List.of("C1"), List.of("M0"), Map.of("type", "Part")), List.of(c.getEngMadeFromProposal(),
        c.getDeformedPartMap(), c.getTerminalPrdChildrenPIDs(), c.getTerminalPrdScopedMfgItemPIDs(), c.getTerminalPrdRefAttrs()));
    assertTrue(c.getProposedByOOTB());
    var r = (ReUseActionProposal) back.get("I2");
    assertEquals("M1", r.getPIDOfItemToBeReUsed());
    assertEquals(List.of("M1", "M2"), r.getTerminalPrdScopedMfgItemPIDs());
    assertFalse(r.getProposedByOOTB());
    // No children info was added to the reuse proposal, so none comes back.
    assertFalse(r.doesTerminalProductHasChildren());
    var i = (IgnoreActionProposal) back.get("I3");
    assertEquals(List.of("m1"), i.ignoreMessages);
    assertEquals(List.of("C3"), i.getTerminalPrdChildrenPIDs());

    // X appears in all three maps and Y in the create and reuse maps. The results show ignore
    // winning over reuse and reuse winning over create.
    var clash = new ActionProposalsDTO(
        Map.of("X", dto.createProposals.get("I1"), "Y", dto.createProposals.get("I1")),
        Map.of("X", dto.reUseProposals.get("I2"), "Y", dto.reUseProposals.get("I2")),
        Map.of("X", dto.ignoreProposals.get("I3")));
    var resolved = ActionComputeUtil.dtoToActionProposals(clash);
    assertEquals(IActionProposal.Action.IGNORE, resolved.get("X").getAction());
    assertEquals(IActionProposal.Action.REUSE, resolved.get("Y").getAction());
  }

  @Nested
  class Instantiation {

    final WebServiceContext4App ctx = new WebServiceContext4App("corr-1", true);
    /**
     * Filled by create(). Classification and status are keyed by occurrence "P,inst", while the
     * scope flag is keyed by the instance alone.
     */
    final Map<String, ProcessTypeBelonging> belongings = new HashMap<>();
    final Map<String, Boolean> scopeExists = new HashMap<>();
    final Map<String, ParentWorkUnderStatus> status = new HashMap<>();

    /** A create proposal for occurrence "P,inst", with its classification, scope flag and a valid status. */
    CreateActionProposal create(String inst, ProcessTypeBelonging belonging, boolean scopeExist, List<Map<String, String>> madeFrom) {
      belongings.put("P," + inst, belonging);
      scopeExists.put(inst, scopeExist);
      status.put("P," + inst, isValid);
      return new CreateActionProposal(List.of("P", inst), "TGT", "TV", "T", "VID", madeFrom, null, true);
    }

    Map<String, MfgItemInstantiationInformationCM> run(Map<String, IActionProposal> proposals, CreateMode mode, ScopeCreation scope) {
      // Pre-requisites must be collected first, because getInstantiationActions works only from
      // them and the three maps.
      var preReqs = ActionComputeUtil.collectInstantiationPreReqs(proposals, mode);
      return ActionComputeUtil.getInstantiationActions(ctx, preReqs, scope, belongings, scopeExists, status);
    }

    @Test
    void preReqsFollowTheActionOfEachProposal() {
      // One proposal of each action kind, including BLINVOCATION, which has no proposal class of
      // its own.
      var proposals = new LinkedHashMap<String, IActionProposal>();
      proposals.put("P,A", create("A", belonging(false, false, false), false, null));
      proposals.put("P,R", new ReUseActionProposal(List.of("P", "R"), "TGT", "TV", "M1"));
      proposals.put("P,G", new IgnoreActionProposal(List.of("P", "G"), "TGT", "TV"));
      proposals.put("P,B", blInvocation());

      var preReqs = ActionComputeUtil.collectInstantiationPreReqs(proposals, CreateMode.Buy);

      // Pre-requisites keep the order of the proposals.
      assertEquals(List.copyOf(proposals.keySet()), List.copyOf(preReqs.keySet()));
      var empty = assertInstanceOf(EmptyInstActionComputeInfo.class, preReqs.get("P,A"));
      assertEquals("A", empty.prdInstPID());
      assertEquals(CreateMode.Buy, empty.createMode());
      assertFalse(empty.isUndefinedAction());
      assertSame(proposals.get("P,R"), ((InstActionComputeInfo.ReUseInstActionComputeInfo) preReqs.get("P,R")).reUseActionProposal());
      assertSame(proposals.get("P,G"), ((InstActionComputeInfo.IgnoreInstActionComputeInfo) preReqs.get("P,G")).ignoreActionProposal());
      // BLINVOCATION becomes an empty input marked as undefined.
      assertTrue(((EmptyInstActionComputeInfo) preReqs.get("P,B")).isUndefinedAction());
    }

    @Test
    void scopeAndImplementFlagsInMakeMode() {
      var proposals = new LinkedHashMap<String, IActionProposal>();
      proposals.put("P,A", create("A", belonging(false, true, false), false, null)); // provide: scope only
      proposals.put("P,B", create("B", belonging(false, false, true), false, null)); // leaf: implement only
      proposals.put("P,C", create("C", belonging(false, false, false), true, null)); // scope exists: both
      proposals.put("P,D", create("D", belonging(false, false, false), false, MADE_FROM)); // made-from: implement
      proposals.put("P,E", create("E", belonging(true, true, false), true, null)); // transform: no scope
      proposals.put("P,F", create("F", belonging(false, false, false), false, null)); // neither

      var actions = run(proposals, CreateMode.Make, ScopeCreation.ForLeafChildren);

      assertEquals(List.copyOf(proposals.keySet()), List.copyOf(actions.keySet()));
      // Letter pairs give the scope and implement flags per occurrence: A is TF, B is FT, C is TT,
      // D is FT, E is FT and F is FF.
      assertEquals("TFFTTTFTFTFF", flags(actions));
      var a = actions.get("P,D");
      assertEquals(List.of(Create, "T", "TGT", "TV", "VID"), List.of(a.action(), a.type(), a.targetMfgItem(), a.targetMfgVirtualID(), a.virtualID()));
      assertSame(MADE_FROM, a.listEngMadeFrom());
      assertTrue(a.bProposedByOOTB());
    }

    @Test
    void outsideMakeModeAScopeIsAlwaysRequested() {
      // In Buy mode, even a transform with scope None gets a scope but no implement.
      var actions = run(Map.of("P,A", create("A", belonging(true, false, false), false, null)), CreateMode.Buy, ScopeCreation.None);
      assertEquals("TF", flags(actions));
    }

    @Test
    void workUnderStatusDowngradesCreateAndReuseToIgnore() {
      var proposals = new LinkedHashMap<String, IActionProposal>();
      proposals.put("P,A", create("A", belonging(false, false, false), false, null));
      proposals.put("P,B", create("B", belonging(false, false, false), false, null));
      proposals.put("P,R", new ReUseActionProposal(List.of("P", "R"), "TGT", "TV", "M1", true));
      proposals.put("P,S", new ReUseActionProposal(List.of("P", "S"), "TGT", "", "M2"));
      proposals.put("P,U", new ReUseActionProposal(List.of("P", "U"), "TGT", "TV", "M3"));
      // B's invalid status turns its create into an ignore. R's status does the same to a reuse
      // that OOTB proposed. U, with no status, is ignored with a single empty message.
      status.put("P,B", isNotValid_As_InputCA_AggMfgCA_AreDifferernt);
      status.put("P,R", isNotValid_As_NoInputCA_ButAggMfgIsControlledByCA);
      status.put("P,S", isValid); // "P,U" has no status at all

      var actions = run(proposals, CreateMode.Make, ScopeCreation.ForAllChildren);

      assertEquals(Create, actions.get("P,A").action());
      assertIgnored(actions.get("P,B"),
          "Ignored as Aggregating MfgItem is controlled by different ChangeAction than that was provided in input");
      assertIgnored(actions.get("P,R"),
          "Ignored as Aggregating MfgItem is controlled by ChangeAction but no ChangeAction was provided in input");
      assertIgnored(actions.get("P,U"), "");
      var kept = actions.get("P,S");
      assertEquals(List.of(Reuse, "M2", "TGT"), List.of(kept.action(), kept.reuseReferenceID(), kept.targetMfgItem()));
      // The empty target virtual ID of P,S is not carried into the action.
      assertNull(kept.targetMfgVirtualID(), "an empty virtual ID is not set");
      assertFalse(kept.createScope());
      assertTrue(kept.createImplement());
      // P,S was built without the OOTB argument, so the flag is false.
      assertFalse(kept.bProposedByOOTB());
    }

    @Test
    void ignoreMessagesAreKeptAsErrors() {
      var ignore = new IgnoreActionProposal(List.of("P", "G"), "TGT", "TV");
      ignore.addIgnoreMessage("m1");
      ignore.addIgnoreMessage("m2");
      var info = run(Map.of("P,G", ignore), CreateMode.Make, ScopeCreation.None).get("P,G");
      assertEquals(Ignore, info.action());
      // Ignore messages become error messages, in the order they were added.
      assertEquals(List.of("m1", "m2"), info.reportInfo().errorMessages());
    }

    @Test
    void undefinedActionIsLeftOut() {
      var proposals = new LinkedHashMap<String, IActionProposal>();
      // Put first to show that the undefined BLINVOCATION entry is dropped without failing the
      // whole run.
      proposals.put("P,B", blInvocation());
      proposals.put("P,A", create("A", belonging(false, false, false), false, null));
      var actions = assertDoesNotThrow(() -> run(proposals, CreateMode.Make, ScopeCreation.ForAllChildren));
      assertEquals(Set.of("P,A"), actions.keySet());
    }

    void assertIgnored(MfgItemInstantiationInformationCM info, String message) {
      assertEquals(Ignore, info.action());
      assertEquals(List.of(message), info.reportInfo().errorMessages());
      // A downgraded action carries only the action and the report, so the target fields are null.
      assertNull(info.targetMfgItem(), "the replacement keeps only the action and the report");
    }

    /** createScope and createImplement of each action, as T/F letters in order. */
    String flags(Map<String, MfgItemInstantiationInformationCM> actions) {
      var sb = new StringBuilder();
      actions.values().forEach(a -> sb.append(a.createScope() ? 'T' : 'F').append(a.createImplement() ? 'T' : 'F'));
      return sb.toString();
    }
  }

  static IActionProposal blInvocation() {
    // An anonymous subclass gives a BLINVOCATION proposal, since no dedicated class exists for it.
    return new ActionProposal(IActionProposal.Action.BLINVOCATION, List.of("P", "B"), "TGT", "TV") {};
  }

  /**
   * Arguments follow the order transform, provide, leaf, matching the calls above.
   */
  static ProcessTypeBelonging belonging(boolean transform, boolean provide, boolean leaf) {
    var b = new ProcessTypeBelonging();
    b.isProcessTransformType = transform;
    b.isProcessProvideType = provide;
    b.isProcessLeaf = leaf;
    return b;
  }
}
