/*
 * Calls a set of delmodeler endpoints under the Service.SPACE base URL and turns their JSON
 * replies into typed Java values. Every URI is rebuilt per call from the registry base URL plus a
 * fixed path ending in the operation name. getPhantomNodeAttributeConditions does a direct GET and
 * reads the HTTP body. Every other public method creates reply metadata for a JMS queue and hands
 * the helper a supplier that POSTs a JSON body. The answer then arrives as a string from
 * waitForResponseFromJMS, not from the HTTP response. That string is parsed with Jsonb, using
 * anonymous HashMap subclasses to carry generic map types. getEssentialRefAttributesByADK also
 * converts inner attribute names to ShortAttribute keys.
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.ShortAttribute;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionProposalsDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionsOpennessComputeInput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessTypeBelonging;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ScopedMfgPIDsWithoutObsoleteStateInputDTO;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.helpers.WebServiceRequestIds;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;
import com.lanvebex.restWebServicesBase.mbomHelpers.ChildrenDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;

import jakarta.json.bind.Jsonb;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Space3dRequestorCloudHandler implements ISpace3dRequestorCloudHandler
{
	/**
	 * Supplies the Jsonb instance used for every request body and every reply parse.
	 */
	private final IJsonbService jsonbService;
	/**
	 * Looked up on each call for the Service.SPACE base URL; nothing is cached.
	 */
	private final ServiceURLRegistry serviceURLRegistry;
	/**
	 * Performs the HTTP calls, request-id creation, and JMS reply-queue handling.
	 */
	private final RestClientWithCasAndSmsHelperBase helper;
	
	public Space3dRequestorCloudHandler(IJsonbService jsonbService, ServiceURLRegistry serviceURLRegistry, RestClientWithCasAndSmsHelperBase helper)
	{
		this.jsonbService = jsonbService;
		this.serviceURLRegistry = serviceURLRegistry;
		this.helper = helper;
	}
	
	private Jsonb getJsonb()
	{
		return jsonbService.getJsonb();
	}
	
	/**
	 * Throws RuntimeException when the registry has no base URL for Service.SPACE; every URI
	 * builder below calls this, so each request fails before sending anything in that case.
	 */
	private URI get3DSpaceBaseURI()
	{
		return serviceURLRegistry.getBaseURL(Service.SPACE)
				.map(URI::create)
				.orElseThrow(() -> new RuntimeException("Unable to get baseURL"));
	}

	/**
	 * UriBuilder.path joins segments with single slashes, so a base b gives
	 * b/resources/dsmfg/private/V0/invoke/delmodeler/getPhantomNodeAttributeConditions.
	 */
	private URI getPhantomNodeAttributeConditionsURI()
	{
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("getPhantomNodeAttributeConditions")
				.build();
	}
	
	@Override
	public CompletableFuture<NodeConfigXMLAttributeConditions> getPhantomNodeAttributeConditions(WebServiceContext4App wsCtx)
	{
		URI getPhantomNodeAttributeConditionsURI = getPhantomNodeAttributeConditionsURI();
		// Request ids are created from the context and passed along with the GET.
		WebServiceRequestIds reqIds = helper.createWebServiceRequestIds(wsCtx);
		return helper.httpGETAsync(wsCtx, getPhantomNodeAttributeConditionsURI, Service.SPACE, reqIds)
				.thenApply(response -> {
					int responseStatus = response.getStatus();
					// Only 200 is accepted; any other status, such as 204 or 201, takes the error
					// branch.
					if (responseStatus == 200) {
						String bodyString = response.readEntity(String.class);
						return getJsonb().fromJson(bodyString, NodeConfigXMLAttributeConditions.class);
					} else {
						// Closed before throwing, since the body is never read on this path and
						// the response would otherwise stay open.
						response.close();
						// Thrown inside thenApply, so the returned future completes exceptionally
						// and no exception escapes to the caller directly.
						throw new IllegalStateException("Server responded with status: " + responseStatus + " which is not expected for " + getPhantomNodeAttributeConditionsURI);
					}
				});
	}

	private URI getScopedMfgPIDsWithoutObsoleteStateURI()
	{
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("getScopedMfgPIDsWithoutObsoleteState")
				.build();
	}
	
	/**
	 * The returned Response future only covers sending the POST; the data itself is delivered
	 * later over the JMS reply queue described by replyMeta.
	 */
	private CompletableFuture<Response> getScopedMfgPIDsWithoutObsoleteStateWS(WebServiceContext4App wsCtx, ReplyMessageMeta<ReplyTo> replyMeta, List<String> instanceRefIds, String requestorMfgIdentifier)
	{
		URI getScopedMfgPIDsWithoutObsoleteStateURI = getScopedMfgPIDsWithoutObsoleteStateURI();
		ScopedMfgPIDsWithoutObsoleteStateInputDTO inputData = new ScopedMfgPIDsWithoutObsoleteStateInputDTO(instanceRefIds, requestorMfgIdentifier);
		String bodyString = getJsonb().toJson(inputData);
		CompletableFuture<Response> futureResponse = helper.httpPOSTAsyncAsPerReplyMeta(wsCtx, replyMeta, getScopedMfgPIDsWithoutObsoleteStateURI, Service.SPACE, bodyString);
		return futureResponse;
	}
	
	private CompletableFuture<Map<String, List<String>>> getScopedMfgPIDsWithoutObsoleteState(WebServiceContext4App wsCtx, List<String> instanceRefIds, String requestorMfgIdentifier)
	{
		// The same replyMeta instance goes both to the JMS wait and to the POST, so the request
		// and the reply listener share one description of the reply destination.
		ReplyMessageMeta<ReplyTo> replyMeta = helper.createReplyMeta4JMSQueue(wsCtx);
		// The POST is passed as a supplier, so the helper decides when to send it relative to
		// setting up the wait for the reply.
		CompletableFuture<String> bodyFuture = helper.waitForResponseFromJMS(replyMeta, () -> getScopedMfgPIDsWithoutObsoleteStateWS(wsCtx, replyMeta, instanceRefIds, requestorMfgIdentifier));

		CompletableFuture<Map<String, List<String>>> convertedFuture = bodyFuture.thenApply(bodyString -> {
			// The anonymous subclass keeps HashMap<String, List<String>> as its generic
			// superclass, which gives Jsonb the full parameterized type that a plain class literal
			// cannot carry.
			Type mapType = new HashMap<String, List<String>>(){}.getClass().getGenericSuperclass();
			return getJsonb().fromJson(bodyString, mapType);
		});
		return convertedFuture;
	}
	
	@Override
	public CompletableFuture<Map<String, List<String>>> getScopedMfgPIDsWithoutObsoleteState(WebServiceContext4App wsCtx, ChildrenDetails childrendetails, String requestorMfgIdentifier)
	{
		// Only the map values are sent; the keys of instRefIdMap are not used.
		Collection<String> instRefIdValues = childrendetails.instRefIdMap().values();
		// distinct keeps the first occurrence in iteration order, so values [a, b, a] are sent as
		// [a, b].
		List<String> uniqueIdsToFetch = instRefIdValues.stream().distinct().collect(Collectors.toCollection(ArrayList::new));
		return getScopedMfgPIDsWithoutObsoleteState(wsCtx, uniqueIdsToFetch, requestorMfgIdentifier);
	}
	
	private URI getEssentialRefAttributesByADKURI()
	{
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("getEssentialRefAttributesByADK")
				.build();
	}
	
	private CompletableFuture<Response> getEssentialRefAttributesByADKWS(WebServiceContext4App wsCtx, ReplyMessageMeta<ReplyTo> replyMeta, List<String> refRels)
	{
		URI getEssentialRefAttributesByADKURI = getEssentialRefAttributesByADKURI();
		// The list is sent as a plain JSON array; an empty list is sent as "[]".
		String bodyString = getJsonb().toJson(refRels);
		CompletableFuture<Response> futureResponse = helper.httpPOSTAsyncAsPerReplyMeta(wsCtx, replyMeta, getEssentialRefAttributesByADKURI, Service.SPACE, bodyString);
		return futureResponse;
	}
	
	@Override
	public CompletableFuture<Map<String, Map<ShortAttribute, String>>> getEssentialRefAttributesByADK(WebServiceContext4App wsCtx, List<String> refRels)
	{
		// Same JMS request-and-wait pattern as the other queue-based calls, followed by a second
		// conversion stage.
		ReplyMessageMeta<ReplyTo> replyMeta = helper.createReplyMeta4JMSQueue(wsCtx);
		CompletableFuture<String> bodyFuture = helper.waitForResponseFromJMS(replyMeta, () -> getEssentialRefAttributesByADKWS(wsCtx, replyMeta, refRels));

		CompletableFuture<Map<String, Map<ShortAttribute, String>>> convertedFuture = bodyFuture.thenApply(bodyString -> {
			// The explicit type witness fixes the generic result of fromJson(String, Type), which
			// would otherwise be inferred from context.
			return getJsonb().<Map<String, Map<String, String>>>fromJson(bodyString, new HashMap<String, Map<String, String>>(){}.getClass().getGenericSuperclass());
		}).thenApply(onResponse -> {
			// Process further to return the value!
			Set<Map.Entry<String, Map<String, String>>> jsonStringMap = onResponse.entrySet();
			Stream<Map.Entry<String, Map<ShortAttribute, String>>> transformed = jsonStringMap.stream()
					// map the second entry key to ShortAttribute
					.map(parentNID_AttrMap -> {
						Map<String, String> attrMap = parentNID_AttrMap.getValue();
						// Each attribute name goes through ShortAttribute.ofName, so
						// {"p1":{"a":"x"}} gives "p1" mapped to {ofName("a") = "x"}. When two
						// names give the same key, JavaUtils::mergeTakeReplacement resolves the
						// clash instead of toMap's default IllegalStateException. A null attribute
						// value makes this collector throw NullPointerException.
						Map<ShortAttribute, String> asGivenAttr = attrMap.entrySet().stream().collect(Collectors.toMap(attr_nameValue -> ShortAttribute.ofName(attr_nameValue.getKey()), Map.Entry::getValue, JavaUtils::mergeTakeReplacement, HashMap::new));
						Map.Entry<String, Map<ShortAttribute, String>> mappedEntry = Map.entry(parentNID_AttrMap.getKey(), asGivenAttr);
						return mappedEntry;
					});
			// Outer keys come from a single JSON object and are already distinct, so the merge
			// function does not fire here. HashMap::new fixes the result's map type.
			Map<String, Map<ShortAttribute, String>> transformedAttrs = transformed.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, JavaUtils::mergeTakeReplacement, HashMap::new));
			return transformedAttrs;
		});
		return convertedFuture;
	}

	private URI getRefIDFromInstPIDsURI()
	{
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("getRefIDFromPIDs")
				.build();
	}
	
	private CompletableFuture<Response> getRefIDFromInstPIDsWS(WebServiceContext4App wsCtx, ReplyMessageMeta<ReplyTo> replyMeta, List<String> instPIDs)
	{
		URI getRefIDFromPIDsURI = getRefIDFromInstPIDsURI();
		// The PIDs are sent as a JSON array; the reply maps each given PID to one string.
		String bodyString = getJsonb().toJson(instPIDs);
		CompletableFuture<Response> futureResponse = helper.httpPOSTAsyncAsPerReplyMeta(wsCtx, replyMeta, getRefIDFromPIDsURI, Service.SPACE, bodyString);
		return futureResponse;
	}
	
	@Override
	public CompletableFuture<Map<String, String>> getRefIDFromInstPIDs(WebServiceContext4App wsCtx, List<String> instPIDs)
	{
		// Same pattern as the other queue-based calls; only the endpoint and the parsed type
		// differ.
		ReplyMessageMeta<ReplyTo> replyMeta = helper.createReplyMeta4JMSQueue(wsCtx);
		CompletableFuture<String> bodyFuture = helper.waitForResponseFromJMS(replyMeta, () -> getRefIDFromInstPIDsWS(wsCtx, replyMeta, instPIDs));

		CompletableFuture<Map<String, String>> convertedFuture = bodyFuture.thenApply(bodyString -> {
			return getJsonb().fromJson(bodyString, new HashMap<String, String>(){}.getClass().getGenericSuperclass());
		});
		return convertedFuture;
	}

	private URI getChildInstPIDsURI()
	{
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("getChildInstPIDs")
				.build();
	}
	
	private CompletableFuture<Response> getChildInstPIDsWS(WebServiceContext4App wsCtx, ReplyMessageMeta<ReplyTo> replyMeta, List<String> instPIDs)
	{
		URI getChildInstPIDsURI = getChildInstPIDsURI();
		// The reply maps each given PID to a list of strings, parsed through the same generic-type
		// trick.
		String bodyString = getJsonb().toJson(instPIDs);
		CompletableFuture<Response> futureResponse = helper.httpPOSTAsyncAsPerReplyMeta(wsCtx, replyMeta, getChildInstPIDsURI, Service.SPACE, bodyString);
		return futureResponse;
	}
	
	@Override
	public CompletableFuture<Map<String, List<String>>> getChildInstPIDs(WebServiceContext4App wsCtx, List<String> instPIDs)
	{
		ReplyMessageMeta<ReplyTo> replyMeta = helper.createReplyMeta4JMSQueue(wsCtx);
		CompletableFuture<String> bodyFuture = helper.waitForResponseFromJMS(replyMeta, () -> getChildInstPIDsWS(wsCtx, replyMeta, instPIDs));

		CompletableFuture<Map<String, List<String>>> convertedFuture = bodyFuture.thenApply(bodyString -> {
			return getJsonb().fromJson(bodyString, new HashMap<String, List<String>>(){}.getClass().getGenericSuperclass());
		});
		return convertedFuture;
	}
	
	private URI getRefAttributesURI()
	{
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("getRefAttributes")
				.build();
	}
	
	private CompletableFuture<Response> getRefAttributesWS(WebServiceContext4App wsCtx, ReplyMessageMeta<ReplyTo> replyMeta, List<String> refPIDs)
	{
		URI getRefAttributesURI = getRefAttributesURI();
		// The reference PIDs are sent as a JSON array.
		String bodyString = getJsonb().toJson(refPIDs);
		CompletableFuture<Response> futureResponse = helper.httpPOSTAsyncAsPerReplyMeta(wsCtx, replyMeta, getRefAttributesURI, Service.SPACE, bodyString);
		return futureResponse;
	}
	
	@Override
	public CompletableFuture<Map<String, Map<String, Object>>> getRefAttributes(WebServiceContext4App wsCtx, List<String> refPIDs)
	{
		ReplyMessageMeta<ReplyTo> replyMeta = helper.createReplyMeta4JMSQueue(wsCtx);
		CompletableFuture<String> bodyFuture = helper.waitForResponseFromJMS(replyMeta, () -> getRefAttributesWS(wsCtx, replyMeta, refPIDs));

		CompletableFuture<Map<String, Map<String, Object>>> convertedFuture = bodyFuture.thenApply(bodyString -> {
			// With Object as the value type, Jsonb reads JSON objects as Map, arrays as List,
			// strings as String, numbers as BigDecimal, and true/false as Boolean, so callers must
			// cast by what each attribute holds.
			return getJsonb().fromJson(bodyString, new HashMap<String, Map<String, Object>>(){}.getClass().getGenericSuperclass());
		});
		return convertedFuture;
	}
	
	private URI getEngMadeFromURI()
	{
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("getEngMadeFrom")
				.build();
	}
	
	private CompletableFuture<Response> getEngMadeFromWS(WebServiceContext4App wsCtx, ReplyMessageMeta<ReplyTo> replyMeta, List<String> refPIDs)
	{
		URI getEngMadeFromURI = getEngMadeFromURI();
		// The reference PIDs are sent as a JSON array.
		String bodyString = getJsonb().toJson(refPIDs);
		CompletableFuture<Response> futureResponse = helper.httpPOSTAsyncAsPerReplyMeta(wsCtx, replyMeta, getEngMadeFromURI, Service.SPACE, bodyString);
		return futureResponse;
	}
	
	@Override
	public CompletableFuture<Map<String, List<Map<String, String>>>> getEngMadeFrom(WebServiceContext4App wsCtx, List<String> refPIDs)
	{
		ReplyMessageMeta<ReplyTo> replyMeta = helper.createReplyMeta4JMSQueue(wsCtx);
		CompletableFuture<String> bodyFuture = helper.waitForResponseFromJMS(replyMeta, () -> getEngMadeFromWS(wsCtx, replyMeta, refPIDs));

		CompletableFuture<Map<String, List<Map<String, String>>>> convertedFuture = bodyFuture.thenApply(bodyString -> {
			// Each key maps to a list of string-to-string maps, one map per entry in the reply
			// array.
			return getJsonb().fromJson(bodyString, new HashMap<String, List<Map<String, String>>>(){}.getClass().getGenericSuperclass());
		});
		return convertedFuture;
	}
	
	private URI getIsLeafFromRefPIDsURI()
	{
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("isLeafFromRefPIDs")
				.build();
	}
	
	private CompletableFuture<Response> getIsLeafFromRefPIDsWS(WebServiceContext4App wsCtx, ReplyMessageMeta<ReplyTo> replyMeta, List<String> refPIDs)
	{
		URI isLeafFromRefPIDsURI = getIsLeafFromRefPIDsURI();
		// The reference PIDs are sent as a JSON array.
		String bodyString = getJsonb().toJson(refPIDs);
		CompletableFuture<Response> futureResponse = helper.httpPOSTAsyncAsPerReplyMeta(wsCtx, replyMeta, isLeafFromRefPIDsURI, Service.SPACE, bodyString);
		return futureResponse;
	}
	
	@Override
	public CompletableFuture<Map<String, Boolean>> getIsLeafFromRefPIDs(WebServiceContext4App wsCtx, List<String> refPIDs)
	{
		ReplyMessageMeta<ReplyTo> replyMeta = helper.createReplyMeta4JMSQueue(wsCtx);
		CompletableFuture<String> bodyFuture = helper.waitForResponseFromJMS(replyMeta, () -> getIsLeafFromRefPIDsWS(wsCtx, replyMeta, refPIDs));

		CompletableFuture<Map<String, Boolean>> convertedFuture = bodyFuture.thenApply(bodyString -> {
			// Reply values must be JSON true or false for the Boolean map to parse.
			return getJsonb().fromJson(bodyString, new HashMap<String, Boolean>(){}.getClass().getGenericSuperclass());
		});
		return convertedFuture;
	}
	
	private URI getCompPropsWithOpennessURI()
	{
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("computeActionsWithOpenness")
				.build();
	}
	
	private CompletableFuture<Response> computeProposalsWithOpennessWS(WebServiceContext4App wsCtx, ReplyMessageMeta<ReplyTo> replyMeta, ActionsOpennessComputeInput actionsOpennessData)
	{
		URI compPropsWithOpennessURI = getCompPropsWithOpennessURI();
		// Unlike the list-based calls, the body here is the whole input object serialized by
		// Jsonb.
		String bodyString = getJsonb().toJson(actionsOpennessData);
		CompletableFuture<Response> futureResponse = helper.httpPOSTAsyncAsPerReplyMeta(wsCtx, replyMeta, compPropsWithOpennessURI, Service.SPACE, bodyString);
		return futureResponse;
	}
	
	@Override
	public CompletableFuture<ActionProposalsDTO> computeProposalsWithOpenness(WebServiceContext4App wsCtx, ActionsOpennessComputeInput actionsOpennessData)
	{
		ReplyMessageMeta<ReplyTo> replyMeta = helper.createReplyMeta4JMSQueue(wsCtx);
		CompletableFuture<String> bodyFuture = helper.waitForResponseFromJMS(replyMeta, () -> computeProposalsWithOpennessWS(wsCtx, replyMeta, actionsOpennessData));

		CompletableFuture<ActionProposalsDTO> convertedFuture = bodyFuture.thenApply(bodyString -> {
			// The reply is a single JSON object read into ActionProposalsDTO, not a map keyed by
			// id.
			return getJsonb().fromJson(bodyString, ActionProposalsDTO.class);
		});
		return convertedFuture;
	}
	
	private URI getMfgTypeBelongingURI()
	{
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("getMfgTypeBelonging")
				.build();
	}
	
	private CompletableFuture<Response> getMfgTypeBelongingWS(WebServiceContext4App wsCtx, ReplyMessageMeta<ReplyTo> replyMeta, List<String> refPIDs)
	{
		URI mfgTypeBelongingURI = getMfgTypeBelongingURI();
		// Posts whatever list is passed in; the public method passes aggrTypeRefPIDs through
		// unchanged.
		String bodyString = getJsonb().toJson(refPIDs);
		CompletableFuture<Response> futureResponse = helper.httpPOSTAsyncAsPerReplyMeta(wsCtx, replyMeta, mfgTypeBelongingURI, Service.SPACE, bodyString);
		return futureResponse;
	}
	
	@Override
	public CompletableFuture<Map<String, ProcessTypeBelonging>> getMfgTypeBelonging(WebServiceContext4App wsCtx, List<String> aggrTypeRefPIDs)
	{
		ReplyMessageMeta<ReplyTo> replyMeta = helper.createReplyMeta4JMSQueue(wsCtx);
		CompletableFuture<String> bodyFuture = helper.waitForResponseFromJMS(replyMeta, () -> getMfgTypeBelongingWS(wsCtx, replyMeta, aggrTypeRefPIDs));

		CompletableFuture<Map<String, ProcessTypeBelonging>> convertedFuture = bodyFuture.thenApply(bodyString -> {
			// Each value is bound to a ProcessTypeBelonging by Jsonb.
			return getJsonb().fromJson(bodyString, new HashMap<String, ProcessTypeBelonging>(){}.getClass().getGenericSuperclass());
		});
		return convertedFuture;
	}
	
	private URI getAggMfgItemWUStatURI()
	{
		return UriBuilder.fromUri(get3DSpaceBaseURI())
				.path("/resources")
				.path("dsmfg/private/V0/invoke/delmodeler")
				.path("getAggMfgItemWorkUnderStatuses")
				.build();
	}
	
	private CompletableFuture<Response> getAggMfgItemWorkUnderStatusesWS(WebServiceContext4App wsCtx, ReplyMessageMeta<ReplyTo> replyMeta, List<String> refPIDs)
	{
		URI getAggMfgItemWUStatURI = getAggMfgItemWUStatURI();
		// The reference PIDs are sent as a JSON array.
		String bodyString = getJsonb().toJson(refPIDs);
		CompletableFuture<Response> futureResponse = helper.httpPOSTAsyncAsPerReplyMeta(wsCtx, replyMeta, getAggMfgItemWUStatURI, Service.SPACE, bodyString);
		return futureResponse;
	}
	
	@Override
	public CompletableFuture<Map<String, CreateMBOMEnums.ParentWorkUnderStatus>> getAggMfgItemWorkUnderStatuses(WebServiceContext4App wsCtx, List<String> refPIDs)
	{
		ReplyMessageMeta<ReplyTo> replyMeta = helper.createReplyMeta4JMSQueue(wsCtx);
		CompletableFuture<String> bodyFuture = helper.waitForResponseFromJMS(replyMeta, () -> getAggMfgItemWorkUnderStatusesWS(wsCtx, replyMeta, refPIDs));

		CompletableFuture<Map<String, CreateMBOMEnums.ParentWorkUnderStatus>> convertedFuture = bodyFuture.thenApply(bodyString -> {
			// Jsonb binds enum values by their constant names, so each reply value must exactly
			// match a ParentWorkUnderStatus constant name or parsing fails and the future
			// completes exceptionally.
			return getJsonb().fromJson(bodyString, new HashMap<String, CreateMBOMEnums.ParentWorkUnderStatus>(){}.getClass().getGenericSuperclass());
		});
		return convertedFuture;
	}
}
