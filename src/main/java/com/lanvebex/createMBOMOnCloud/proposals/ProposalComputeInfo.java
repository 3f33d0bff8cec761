/*
 * Holds what is learned about one product occurrence while a proposal is worked out, with one
 * final class per outcome: ambiguous, empty, ignore, reuse and create. All five implement a sealed
 * interface, so a switch over it can cover every case. Each class keeps the occurrence path, whose
 * last element is taken as the product instance PID, and a child PID list and reference attribute
 * map that start empty and only grow through the add methods. isInfoCollected is false for the
 * ambiguous and empty kinds and true for the other three. The empty kind computes its values
 * through four injected functions, which must be set before their matching methods are called.
 */
package com.lanvebex.createMBOMOnCloud.proposals;

import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessTypeBelonging;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.helpers.QuadFunction;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

public class ProposalComputeInfo {

    /**
     * Only these five classes may implement the interface, so a new kind must be added to this
     * list.
     */
    public sealed interface ProposalComputeInfoBase permits
            AmbiguousProposalComputeInfo, EmptyProposalComputeInfo, IgnoreProposalComputeInfo, ReUseProposalComputeInfo, CreateProposalComputeInfo {

        /**
         * Fixed per class, not per instance: false for ambiguous and empty, true for ignore, reuse
         * and create.
         */
        boolean isInfoCollected();

        /**
         * Every implementation returns the last element of prdOccPath via
         * JavaUtils.getLastElement.
         */
        String getPrdInstPID();

        /**
         * Every implementation appends to its own list, so repeated calls accumulate and
         * duplicates are kept.
         */
        void addTerminalProductChildrenInfo(List<String> terminalPrdChildProductPIDs);

        /**
         * Every implementation copies the entries in with putAll, so on a repeated key the later
         * call wins. This differs from ActionProposal, which keeps the caller's map.
         */
        void addTerminalProductRefAttrsInfo(Map<String, Object> terminalPrdRefAttributes);

        List<String> getTerminalPrdChildrenPIDs();

        Map<String, Object> getTerminalPrdRefAttrs();
    }

    /**
     * Keeps the scoped manufacturing item PIDs and a baseline state next to the usual target
     * fields; isInfoCollected stays false for this kind.
     */
    public static final class AmbiguousProposalComputeInfo implements ProposalComputeInfoBase {

        public List<String> prdOccPath;

        public String targetProcessPID;

        public String targetMfgItemVirtualID;

        public List<String> scopedMfgPIDs;

        public BaseLineState baseLineState;

        private List<String> childrenPrdInstPIDs;

        private Map<String, Object> prdRefAttrs;


        public AmbiguousProposalComputeInfo(List<String> prdOccPath, String targetProcessPID, String targetMfgItemVirtualID,
                                            List<String> scopedMfgPIDs, BaseLineState baseLineState) {

            this.prdOccPath = prdOccPath;
            this.targetProcessPID = targetProcessPID;
            this.targetMfgItemVirtualID =targetMfgItemVirtualID;
            this.scopedMfgPIDs = scopedMfgPIDs;
            this.baseLineState = baseLineState;
            // The list and map are created here, so the add methods copy into containers owned by
            // this object rather than the caller's.
            this.childrenPrdInstPIDs = new ArrayList<>();
            this.prdRefAttrs = new HashMap<>();
        }

        @Override
        public boolean isInfoCollected() {
            return false;
        }

        @Override
        public String getPrdInstPID() {
            // Relies on path order: for a path [A, B, C] the instance PID is C.
            return JavaUtils.getLastElement(prdOccPath);
        }

        @Override
        public void addTerminalProductChildrenInfo(List<String> terminalPrdChildrenPIDs) {
            this.childrenPrdInstPIDs.addAll(terminalPrdChildrenPIDs);
        }

        @Override
        public void addTerminalProductRefAttrsInfo(Map<String, Object> terminalPrdRefAttributes) {
            this.prdRefAttrs.putAll(terminalPrdRefAttributes);
        }

        @Override
        public List<String> getTerminalPrdChildrenPIDs() {
            return this.childrenPrdInstPIDs;
        }

        @Override
        public Map<String, Object> getTerminalPrdRefAttrs() {
            return this.prdRefAttrs;
        }


        public List<String> getScopedMfgPIDs() {
            return this.scopedMfgPIDs;
        }

        public BaseLineState getBaseLineState() {
            return this.baseLineState;
        }
    }


    /**
     * Carries the create mode and scope creation settings plus four functions that compute the
     * creation type, scope need, leaf status and virtual ID. getPrdInstPID derives the PID from
     * the path, not from the prdInstPID field.
     */
    public static final class EmptyProposalComputeInfo implements ProposalComputeInfoBase {
        public List<String> prdOccPath;

        public String prdInstPID;

        public String prdRefPID;

        public CreateMBOMEnums.CreateMode createMode;

        public CreateMBOMEnums.ScopeCreation scopeCreation;

        public String targetProcessPID;

        public String targetMfgItemVirtualID;

        private List<String> childrenPrdInstPIDs;

        private Map<String, Object> prdRefAttrs;

        /**
         * Arguments are (create mode, isPrdLeaf, eng made-from list, deformed part map) and the
         * result is the type to create. It stays null until setCreationTypeFunc is called.
         */
        private QuadFunction<CreateMBOMEnums.CreateMode, Boolean,
                List<Map<String, String>>,
                Map<String, String>, String> creationTypeFunc = null;

        /**
         * Arguments are (create mode, scope creation, isPrdLeaf, process type belonging) and the
         * result is whether a scope is needed.
         */
        private QuadFunction<CreateMBOMEnums.CreateMode, CreateMBOMEnums.ScopeCreation, Boolean,
                ProcessTypeBelonging, Boolean> needToCreateScopeFunc = null;

        /**
         * Arguments are (create mode, isPrdLeaf) and the result is the leaf status.
         */
        private BiFunction<CreateMBOMEnums.CreateMode, Boolean, Boolean> isPrdLeafFunc = null;

        /**
         * Arguments are (needToCreateScope, isPrdLeaf) and the result is the virtual ID for the
         * item to create.
         */
        private BiFunction<Boolean, Boolean, String> creationMfgVirtualIDFunc = null;

        public EmptyProposalComputeInfo(List<String> prdOccPath, String prdInstPID, String prdRefPID,
                                        CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeCreation,
                                        String targetProcessPID, String targetMfgItemVirtualID) {

            this.prdOccPath = prdOccPath;
            this.prdInstPID = prdInstPID;
            this.prdRefPID = prdRefPID;
            this.createMode = createMode;
            this.scopeCreation = scopeCreation;
            this.targetProcessPID = targetProcessPID;
            this.targetMfgItemVirtualID = targetMfgItemVirtualID;
            this.childrenPrdInstPIDs = new ArrayList<>();
            this.prdRefAttrs = new HashMap<>();
        }

        public void setCreationTypeFunc(QuadFunction<CreateMBOMEnums.CreateMode, Boolean,
                List<Map<String, String>>, Map<String, String>, String> creationTypeFunc) {
            this.creationTypeFunc = creationTypeFunc;
        }

        /**
         * Arguments pass straight through in the order of the QuadFunction parameters: create
         * mode, isPrdLeaf, eng made-from list, deformed part map. The result is the type to
         * create.
         */
        public String getCreationType(CreateMBOMEnums.CreateMode createMode, boolean isPrdLeaf,
                                      List<Map<String, String>> listEngMadeFrom,
                                      Map<String, String> deformedPartMap) {
            // Fails with NullPointerException if setCreationTypeFunc was not called first, before
            // any argument is used.
            Objects.requireNonNull(this.creationTypeFunc);
            return this.creationTypeFunc.apply(createMode, isPrdLeaf, listEngMadeFrom, deformedPartMap);
        }

        public void setNeedToCreateScopeFunc(QuadFunction<CreateMBOMEnums.CreateMode,
                CreateMBOMEnums.ScopeCreation, Boolean, ProcessTypeBelonging,
                Boolean> needToCreateScopeFunc) {
            this.needToCreateScopeFunc = needToCreateScopeFunc;
        }

        public boolean needToCreateScope(CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeCreation,
                                         boolean isPrdLeaf, ProcessTypeBelonging processTypeBelonging) {
            // Fails with NullPointerException if setNeedToCreateScopeFunc was not called first.
            Objects.requireNonNull(this.needToCreateScopeFunc);
            // The Boolean result is unboxed for the boolean return, so a function that returns
            // null throws NullPointerException here.
            return this.needToCreateScopeFunc.apply(createMode, scopeCreation, isPrdLeaf, processTypeBelonging);
        }

        public void setIsPrdLeafFunc(BiFunction<CreateMBOMEnums.CreateMode, Boolean, Boolean> isPrdLeafFunc) {
            this.isPrdLeafFunc = isPrdLeafFunc;
        }

        /**
         * The order is create mode, then isPrdLeaf.
         */
        public boolean isPrdLeaf(CreateMBOMEnums.CreateMode createMode, boolean isPrdLeaf) {
            // Fails with NullPointerException if setIsPrdLeafFunc was not called first.
            Objects.requireNonNull(this.isPrdLeafFunc);
            // As with needToCreateScope, a null result from the function throws
            // NullPointerException on unboxing.
            return this.isPrdLeafFunc.apply(createMode, isPrdLeaf);
        }

        public void setCreationMfgVirtualIDFunc(BiFunction<Boolean, Boolean, String> creationMfgVirtualIDFunc) {
            this.creationMfgVirtualIDFunc = creationMfgVirtualIDFunc;
        }

        /**
         * Both arguments are Boolean, so swapped arguments still compile. For example, (true,
         * false) means a scope is needed and the product is not a leaf.
         */
        public String getCreationMfgVirtualID(boolean needToCreateScope, boolean isPrdLeaf) {
            // Fails with NullPointerException if setCreationMfgVirtualIDFunc was not called first.
            Objects.requireNonNull(this.creationMfgVirtualIDFunc);
            return this.creationMfgVirtualIDFunc.apply(needToCreateScope, isPrdLeaf);
        }

        @Override
        public boolean isInfoCollected() {
            return false;
        }

        @Override
        public void addTerminalProductChildrenInfo(List<String> terminalPrdChildrenPIDs) {
            this.childrenPrdInstPIDs.addAll(terminalPrdChildrenPIDs);
        }

        @Override
        public void addTerminalProductRefAttrsInfo(Map<String, Object> terminalPrdRefAttributes) {
            this.prdRefAttrs.putAll(terminalPrdRefAttributes);
        }


        @Override
        public String getPrdInstPID() {
            return JavaUtils.getLastElement(prdOccPath);
        }

        @Override
        public List<String> getTerminalPrdChildrenPIDs() {
            return this.childrenPrdInstPIDs;
        }

        @Override
        public Map<String, Object> getTerminalPrdRefAttrs() {
            return this.prdRefAttrs;
        }
    }


    /**
     * Adds a list of ignore messages to the target and scoped item fields; isInfoCollected is true
     * for this kind.
     */
    public static final class IgnoreProposalComputeInfo implements ProposalComputeInfoBase {

        public List<String> prdOccPath;

        public String targetProcessPID;

        public String targetMfgItemVirtualID;

        public List<String> scopedMfgPIDs;

        public List<String> ignoreMessages;

        private List<String> childrenPrdInstPIDs;

        private Map<String, Object> prdRefAttrs;

        public IgnoreProposalComputeInfo(List<String> prdOccPath, String targetProcessPID, String targetMfgItemVirtualID, List<String> scopedMfgPIDs) {
            this.prdOccPath = prdOccPath;
            this.targetProcessPID = targetProcessPID;
            this.targetMfgItemVirtualID = targetMfgItemVirtualID;
            this.scopedMfgPIDs = scopedMfgPIDs;
            this.childrenPrdInstPIDs = new ArrayList<>();
            this.prdRefAttrs = new HashMap<>();
            // The message list is created here, so addIgnoreMessage never meets null unless the
            // public field is reassigned.
            this.ignoreMessages = new ArrayList<>();
        }

        @Override
        public boolean isInfoCollected() {
            return true;
        }

        @Override
        public void addTerminalProductChildrenInfo(List<String> terminalPrdChildrenPIDs) {
            this.childrenPrdInstPIDs.addAll(terminalPrdChildrenPIDs);
        }

        @Override
        public void addTerminalProductRefAttrsInfo(Map<String, Object> terminalPrdRefAttributes) {
            this.prdRefAttrs.putAll(terminalPrdRefAttributes);
        }

        /**
         * Appends, so the same message added twice appears twice.
         */
        public void addIgnoreMessage(String ignoreMessage) {
            this.ignoreMessages.add(ignoreMessage);
        }

        @Override
        public String getPrdInstPID() {
            return JavaUtils.getLastElement(prdOccPath);
        }

        @Override
        public List<String> getTerminalPrdChildrenPIDs() {
            return this.childrenPrdInstPIDs;
        }

        @Override
        public Map<String, Object> getTerminalPrdRefAttrs() {
            return this.prdRefAttrs;
        }
    }

    /**
     * Adds a list of warning messages to the target and scoped item fields; isInfoCollected is
     * true for this kind.
     */
    public static final class ReUseProposalComputeInfo implements ProposalComputeInfoBase {

        public List<String> prdOccPath;

        public String targetProcessPID;

        public String targetMfgItemVirtualID;

        public List<String> scopedMfgPIDs;

        public List<String> warningMessages;

        private List<String> childrenPrdInstPIDs;

        private Map<String, Object> prdRefAttrs;

        public ReUseProposalComputeInfo(List<String> prdOccPath, String targetProcessPID, String targetMfgItemVirtualID, List<String> scopedMfgPIDs) {
            this.prdOccPath = prdOccPath;
            this.targetProcessPID = targetProcessPID;
            this.targetMfgItemVirtualID = targetMfgItemVirtualID;
            this.scopedMfgPIDs = scopedMfgPIDs;
            // The warning list is created here, so addWarningMessages never meets null unless the
            // public field is reassigned.
            this.warningMessages = new ArrayList<>();
            this.childrenPrdInstPIDs = new ArrayList<>();
            this.prdRefAttrs = new HashMap<>();
        }

        @Override
        public boolean isInfoCollected() {
            return true;
        }

        @Override
        public void addTerminalProductChildrenInfo(List<String> terminalPrdChildrenPIDs) {
            this.childrenPrdInstPIDs.addAll(terminalPrdChildrenPIDs);
        }

        @Override
        public void addTerminalProductRefAttrsInfo(Map<String, Object> terminalPrdRefAttributes) {
            this.prdRefAttrs.putAll(terminalPrdRefAttributes);
        }

        @Override
        public String getPrdInstPID() {
            return JavaUtils.getLastElement(prdOccPath);
        }

        @Override
        public List<String> getTerminalPrdChildrenPIDs() {
            return this.childrenPrdInstPIDs;
        }

        @Override
        public Map<String, Object> getTerminalPrdRefAttrs() {
            return this.prdRefAttrs;
        }

        public void addWarningMessages(String... messages) {
            // A call with no arguments adds nothing. List.of throws NullPointerException on any
            // null message before anything is added.
            this.warningMessages.addAll(List.of(messages));
        }
    }


    /**
     * Holds the creation type and creation virtual ID as ready values rather than as functions.
     * The eng made-from list and deformed part map are stored by reference, with no copy or null
     * check.
     */
    public static final class CreateProposalComputeInfo implements ProposalComputeInfoBase {

        public List<String> prdOccPath;

        public String creationType;

        public String creationMfgVirtualID;

        public List<Map<String, String>> engMadeFrom;

        public Map<String, String> deformedPartMap;

        public String targetProcessPID;

        public String targetMfgItemVirtualID;

        private List<String> childrenPrdInstPIDs;

        private Map<String, Object> prdRefAttrs;


        public CreateProposalComputeInfo(List<String> prdOccPath, String creationType, String creationMfgVirtualID,
                                         List<Map<String, String>> engMadeFrom,
                                         Map<String, String> deformedPartMap, String targetProcessPID,
                                         String targetMfgItemVirtualID) {
            // Only the child list and attribute map below are created here; every other field
            // takes the argument as given.
            this.prdOccPath = prdOccPath;
            this.creationType = creationType;
            this.creationMfgVirtualID = creationMfgVirtualID;
            this.engMadeFrom = engMadeFrom;
            this.deformedPartMap = deformedPartMap;
            this.targetProcessPID = targetProcessPID;
            this.targetMfgItemVirtualID = targetMfgItemVirtualID;
            this.childrenPrdInstPIDs = new ArrayList<>();
            this.prdRefAttrs = new HashMap<>();
        }

        @Override
        public boolean isInfoCollected() {
            // True for this kind, because the creation values arrive ready in the constructor.
            return true;
        }

        @Override
        public void addTerminalProductChildrenInfo(List<String> terminalPrdChildrenPIDs) {
            this.childrenPrdInstPIDs.addAll(terminalPrdChildrenPIDs);
        }

        @Override
        public void addTerminalProductRefAttrsInfo(Map<String, Object> terminalPrdRefAttributes) {
            this.prdRefAttrs.putAll(terminalPrdRefAttributes);
        }

        @Override
        public String getPrdInstPID() {
            return JavaUtils.getLastElement(prdOccPath);
        }

        @Override
        public List<String> getTerminalPrdChildrenPIDs() {
            return this.childrenPrdInstPIDs;
        }

        @Override
        public Map<String, Object> getTerminalPrdRefAttrs() {
            return this.prdRefAttrs;
        }
    }
}
