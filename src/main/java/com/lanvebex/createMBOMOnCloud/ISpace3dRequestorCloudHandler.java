/*
 * Declares asynchronous 3DSpace queries. Each of the eleven methods takes the
 * WebServiceContext4App first and returns a CompletableFuture. Eight of them take a list of PIDs
 * and complete with a map keyed by string, so each call handles a batch.
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.ShortAttribute;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionProposalsDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionsOpennessComputeInput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessTypeBelonging;
import com.lanvebex.restWebServicesBase.mbomHelpers.ChildrenDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * This interface has service to call public(openAPI) Apis provided by 3DSpace. Before making the
 * call appropriate auth protocol needs to be taken care.
 */

public interface ISpace3dRequestorCloudHandler {

  /**
   * Takes only the context and completes with a single conditions object rather than a map keyed
   * by PID.
   */
  CompletableFuture<NodeConfigXMLAttributeConditions> getPhantomNodeAttributeConditions(
      WebServiceContext4App webServiceContext);

  /**
   * Works from a ChildrenDetails and one aggregate item PID instead of a PID list, and completes
   * with a list of PIDs per key.
   */
  CompletableFuture<Map<String, List<String>>> getScopedMfgPIDsWithoutObsoleteState(
      WebServiceContext4App webServiceContext, ChildrenDetails childrenDetails,
      String aggMfgItemPID);

  CompletableFuture<Map<String, Map<ShortAttribute, String>>> getEssentialRefAttributesByADK(
      WebServiceContext4App webServiceContext, List<String> namesPIDs);


  CompletableFuture<Map<String, String>> getRefIDFromInstPIDs(
      WebServiceContext4App webServiceContext, List<String> instPIDs);

  CompletableFuture<Map<String, List<String>>> getChildInstPIDs(
      WebServiceContext4App webServiceContext, List<String> instPIDs);

  CompletableFuture<Map<String, Map<String, Object>>> getRefAttributes(
      WebServiceContext4App webServiceContext, List<String> refPIDs);

  /**
   * Each key maps to a list of string maps, so one reference can have several entries.
   */
  CompletableFuture<Map<String, List<Map<String, String>>>> getEngMadeFrom(
      WebServiceContext4App webServiceContext, List<String> refPIDs);

  CompletableFuture<Map<String, Boolean>> getIsLeafFromRefPIDs(
      WebServiceContext4App webServiceContext,
      List<String> refPIDs);

  /**
   * Takes one compute input and completes with one ActionProposalsDTO rather than a map.
   */
  CompletableFuture<ActionProposalsDTO> computeProposalsWithOpenness(
      WebServiceContext4App webServiceContext,
      ActionsOpennessComputeInput input);

  CompletableFuture<Map<String, ProcessTypeBelonging>> getMfgTypeBelonging(
      WebServiceContext4App webServiceContext, List<String> mfgRefPIDs);

  CompletableFuture<Map<String, CreateMBOMEnums.ParentWorkUnderStatus>> getAggMfgItemWorkUnderStatuses(
      WebServiceContext4App webServiceContext, List<String> aggMfgItemRefPIDs);
}
