/*
 * Drives the creation of a manufacturing BOM from a product structure by calling a remote service
 * over HTTP. Each remote operation builds a URI under the delmodeler invoke path and sends JSON.
 * The JSON reply is then read in one of two ways: from the HTTP response itself, or from a reply
 * that waitForResponseFromJMS yields for a ReplyMessageMeta created just before the request.
 * processChildren reads phantom conditions, expands the root and runs computeActions (scoped
 * items, default proposals, openness, instantiation actions). It then hands the actions to
 * processActions, which creates references, then instances and links, in sequential chunks,
 * computes the next level's actions and recurses until a level has no actions. The methods share
 * request data only through the context, under keys such as "workStealingPool",
 * "dgtMfgPreferences", "baseLineStateValues", "xmlLinkAuthoringConfig" and "attributePrincipal".
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.createMBOMOnCloud.proposals.CreateActionProposal;
import com.lanvebex.createMBOMOnCloud.proposals.ProposalComputeInfo;
import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.IJacksonService;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.ShortAttribute;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.dto.BaseLineStateDTO;
import com.lanvebex.restWebServicesBase.dto.DgtMfgPreferencesDTO;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionProposalsDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionsOpennessComputeInput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ChildrenOccurencesDetails;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateInstancesAndLinksFromActionsInput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateInstsAndLinksOutputDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateRefsInputDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateRefsOutputDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.NotifMessagesInput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.PrdExpandInput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessTypeBelonging;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.helpers.ImmutableUtils;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.helpers.WebServiceRequestIds;
import com.lanvebex.restWebServicesBase.helpers.tuples.Tuple2;
import com.lanvebex.restWebServicesBase.helpers.tuples.Tuple3;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;
import com.lanvebex.restWebServicesBase.mbomHelpers.AmbigResolverWithBaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.ChildrenDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMPrefs;
import com.lanvebex.restWebServicesBase.mbomHelpers.DgtMfgPreferences;
import com.lanvebex.restWebServicesBase.monoids.CreateInstsAndLinksOutput;
import com.lanvebex.restWebServicesBase.monoids.CreateRefsOutput;
import com.lanvebex.restWebServicesBase.monoids.MapMonoid;
import com.lanvebex.restWebServicesBase.monoids.ResultMapContainer;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.space3dRequestor.ISpace3dRequestor;
import com.lanvebex.restWebServicesBase.space3dRequestor.Space3dRequestorBase;
import com.lanvebex.restWebServicesBase.utils.CreateMBOMBaseUtils;
import com.lanvebex.restWebServicesBase.utils.DeclarativeXmlPhantomCfg;
import com.lanvebex.restWebServicesBase.utils.OccPathComparatorByTreeOrder;
import com.lanvebex.restWebServicesBase.utils.OccPathHolder;

import jakarta.enterprise.concurrent.ManagedExecutorService;
import jakarta.json.bind.Jsonb;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jasig.cas.client.authentication.AttributePrincipal;

/**
 * Every public method casts its WebServiceContextBase to WebServiceContext4App, so any other
 * context type fails with a ClassCastException before a request is sent. The fields are assigned
 * once in the constructor, and no method writes to them afterwards.
 */
public class Space3dRequestorOnCloud implements ISpace3dRequestor {
	/**
	 * Chunk size that processActionsRec_NoPar passes to createRefsInSequentialChunks. Each chunk
	 * of actions becomes one createReferencesFromActions request, and the request for a chunk
	 * starts only after the previous chunk's reply has been combined.
	 */
	private static final int CREATE_REFS_CHUNK_SIZE = 100;
	/**
	 * Chunk size for the instance-and-link creation requests, used the same way as the reference
	 * chunk size: each chunk is one request, issued only after the previous one has completed.
	 */
	private static final int CREATE_INSTS_AND_LINKS_CHUNK_SIZE = 50;
	/**
	 * Executor for the asynchronous stages of processChildren, for the shutdown step, and for the
	 * recursive processing step when the context holds no "workStealingPool". It is also handed to
	 * DeformableProductMFN.
	 */
	private final ExecutorService defaultExecService;
	/**
	 * Supplies the Jsonb instance, the base URI that every endpoint builder starts from, and the
	 * registry, client and managed executor used to build DeformableProductMFN.
	 */
	private final Space3dRequestorBase base;
	/**
	 * Performs every HTTP call in this class, creates request ids and reply metadata, and waits
	 * for replies that arrive through a queue.
	 */
	private final RestClientWithCasAndSmsHelperBase helper;
	/**
	 * Answers most data lookups: reference IDs for instance PIDs, leaf flags, type belonging,
	 * scoped items, child instances, attributes and the openness computation.
	 */
	private final ISpace3dRequestorCloudHandler space3dRequestorCloudSpecificHandler;

	/**
	 * managedExecService is used only to build the base object; defaultExecService is kept here
	 * for the asynchronous stages described on its field.
	 */
	public Space3dRequestorOnCloud(ExecutorService managedExecService,
	        ExecutorService defaultExecService,
	        IJsonbService jsonbService, IJacksonService jacksonService, IRestfulClientService restfulClientService,
	        ServiceURLRegistry registry, RestClientWithCasAndSmsHelperBase helper,
	        ISpace3dRequestorCloudHandler space3dRequestorCloudSpecificHandler) {
		this.defaultExecService = defaultExecService;
		this.base = new Space3dRequestorBase(managedExecService, jsonbService, jacksonService, restfulClientService,
		        registry);
		this.helper = helper;
		this.space3dRequestorCloudSpecificHandler = space3dRequestorCloudSpecificHandler;
	}

	private Jsonb getJsonb() {
		return this.base.getJsonb();
	}

	/**
	 * mfgId goes in as a query parameter rather than a path segment, and UriBuilder encodes its
	 * value when the URI is built.
	 */
	private URI getDoesMBOMHaveChildrenURI(String mfgId) {
		return UriBuilder.fromUri(this.base.get3DSpaceBaseURI()).path("/resources")
		        .path("dsmfg/private/V0/invoke/delmodeler").path("checkIfMBOMExists").queryParam("mfgId", mfgId)
		        .build();
	}

	/**
	 * Uses a direct GET instead of the queue reply. Only status 200 is accepted, and its body is
	 * parsed as a JSON boolean. Any other status fails the returned future with an
	 * IllegalStateException that names the status and the URI. The logging stage passes the value
	 * or exception through unchanged.
	 */
	public CompletableFuture<Boolean> doesMBOMHaveChildren(WebServiceContextBase context, String mfgId) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext.println("CorrelationId: %s. Started doesMBOMHaveChildren".formatted(context.getCorrelationId()));
		var doesMBOMHaveChildrenURI = this.getDoesMBOMHaveChildrenURI(mfgId);
		// A fresh set of request ids is created for each call and handed to the GET.
		WebServiceRequestIds ids = this.helper.createWebServiceRequestIds(app);
		CompletableFuture<Response> responseFuture = this.helper.httpGETAsync(app, doesMBOMHaveChildrenURI,
		        Service.SPACE, ids);
		return responseFuture.thenApply(resp -> {
			int status = resp.getStatus();
			if (status == Response.Status.OK.getStatusCode()) {
				final String message = resp.readEntity(String.class);
				var result = this.getJsonb().fromJson(message, Boolean.class);
				return result;
			} else {
				// The response is closed before the exception is thrown because the entity is
				// never read on this path, which releases the connection held by the unread
				// response.
				resp.close();
				throw new IllegalStateException("Server responded with status: %d which is not expected for %s"
				        .formatted(status, doesMBOMHaveChildrenURI));
			}
		}).whenComplete((b, e) -> {
			if (e == null) {
				logContext.println("CorrelationId: %s. Ended doesMBOMHaveChildren".formatted(app.getCorrelationId()));
			} else {
				logContext
				        .println("CorrelationId: %s. Ended doesMBOMHaveChildren with exception: %s".formatted(
				                app.getCorrelationId(), e.getMessage()));
			}
		});
	}

	public String getOwner(WebServiceContextBase context) {
		// The context must hold a CAS AttributePrincipal under "attributePrincipal"; ctxGetOrThrow
		// fails when the key is missing. The attribute map is cast without a check, which is why
		// the unchecked warning is suppressed.
		@SuppressWarnings("unchecked")
		var attributePrincipal = (Map<String, Object>) ((AttributePrincipal) context.ctxGetOrThrow("attributePrincipal"))
		        .getAttributes();
		// A "username" value that is absent or is not a String is treated the same way: both end
		// in an IllegalStateException rather than a null owner.
		return JavaUtils.getFromMap("username", attributePrincipal).filter(e -> e instanceof String)
		        .map(e -> (String) e).orElseThrow(() -> new IllegalStateException(
		                "username(owner) was not found in AttributePrincipal attributes"));
	}

	private URI getCheckAndCreateScopeILLinksURI() {
		return UriBuilder.fromUri(this.base.get3DSpaceBaseURI()).path("/resources")
		        .path("dsmfg/private/V0/invoke/delmodeler").path("checkAndCreateScopeILLinks").build();
	}

	/**
	 * Serializes the details and POSTs them using the reply metadata. The returned future is only
	 * the HTTP response; the actual result arrives through the reply that the public method waits
	 * for.
	 */
	private CompletableFuture<Response> checkAndCreateScopeILLinksForTopNodeWS(WebServiceContext4App app,
	        ReplyMessageMeta<ReplyTo> meta, SLILCreationDetails details) {
		var checkAndCreateScopeILLinksURI = this.getCheckAndCreateScopeILLinksURI();
		var sliLsDetailsJson = this.getJsonb().toJson(details);
		var responseFuture = this.helper.httpPOSTAsyncAsPerReplyMeta(app, meta, checkAndCreateScopeILLinksURI,
		        Service.SPACE, sliLsDetailsJson);
		return responseFuture;
	}

	/**
	 * The reply JSON is parsed into a raw Map and cast without a check to Map<String, Object>. Its
	 * values are whatever Jsonb produces for the JSON types in the reply.
	 */
	public CompletableFuture<Map<String, Object>> checkAndCreateScopeILLinksForTopNode(WebServiceContextBase context,
	        SLILCreationDetails details) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext.println(
		        "CorrelationId: %s. Started checkAndCreateScopeILLinksForTopNode".formatted(context.getCorrelationId()));
		ReplyMessageMeta<ReplyTo> meta = this.helper.createReplyMeta4JMSQueue(app);
		// The same meta instance is given to both the waiter and the POST, and the request is
		// passed as a supplier. This lets the helper decide when the request is issued relative to
		// the wait.
		CompletableFuture<String> responseFuture = this.helper.waitForResponseFromJMS(meta,
		        () -> this.checkAndCreateScopeILLinksForTopNodeWS(app, meta, details));
		return responseFuture
		        .thenApply(wsResponseJson -> (Map<String, Object>) this.getJsonb().fromJson(wsResponseJson, Map.class))
		        .whenComplete((r, e) -> {
			        if (e == null) {
				        logContext.println("CorrelationId: %s. Ended checkAndCreateScopeILLinksForTopNode"
				                .formatted(app.getCorrelationId()));
			        } else {
				        logContext.println(
				                "CorrelationId: %s. Ended checkAndCreateScopeILLinksForTopNode with exception: %s"
				                        .formatted(app.getCorrelationId(), e.getMessage()));
			        }
		        });
	}

	public CompletableFuture<NodeConfigXMLAttributeConditions> readPhantomXML(WebServiceContextBase context,
	        String xmlConfig) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext.println("CorrelationId: %s. Started readPhantomXML".formatted(context.getCorrelationId()));
		CompletableFuture<NodeConfigXMLAttributeConditions> future = null;
		// Read phantom conditions from the passed XML config, else ask the
		// cloud handler for them
		if (xmlConfig != null) {
			future = DeclarativeXmlPhantomCfg.getInstance(app, xmlConfig).getNodeAttributeConditionsAsync();
		} else {
			future = this.space3dRequestorCloudSpecificHandler.getPhantomNodeAttributeConditions(app);
		}
		// Logs the end of the call with or without the exception message. The conditions, or the
		// failure, reach the caller unchanged and are later passed to getChildren and
		// computeActions.
		return future.whenComplete((r, e) -> {
			if (e == null) {
				logContext.println("CorrelationId: %s. Ended readPhantomXML".formatted(app.getCorrelationId()));
			} else {
				logContext.println("CorrelationId: %s. Ended readPhantomXML with exception: %s".formatted(
				        app.getCorrelationId(), e.getMessage()));
			}
		});
	}

	private URI getExpandTillNonPhantomChildURI() {
		return UriBuilder.fromUri(this.base.get3DSpaceBaseURI()).path("/resources")
		        .path("dsmfg/private/V0/invoke/delmodeler").path("expandTillNonPhantom").build();
	}

	/**
	 * The payload carries the product reference PID, the phantom conditions and the engineering
	 * config filter together in one PrdExpandInput.
	 */
	private String createExpandTillNonPhantomPayload(String prdRefPID, NodeConfigXMLAttributeConditions conditions,
	        String engConfigFilter) {
		PrdExpandInput input = new PrdExpandInput(prdRefPID, conditions, engConfigFilter);
		return this.getJsonb().toJson(input);
	}

	private CompletableFuture<Response> expandTillNonPhantomChildWS(WebServiceContext4App app,
	        ReplyMessageMeta<ReplyTo> meta, String prdRefPID, NodeConfigXMLAttributeConditions conditions,
	        String engConfigFilter) {
		var expandTillNonPhantomChildURI = this.getExpandTillNonPhantomChildURI();
		var expandTillNonPhantomChildPayload = this.createExpandTillNonPhantomPayload(prdRefPID, conditions,
		        engConfigFilter);
		return this.helper.httpPOSTAsyncAsPerReplyMeta(app, meta, expandTillNonPhantomChildURI, Service.SPACE,
		        expandTillNonPhantomChildPayload);
	}

	/**
	 * POSTs the expansion request and parses the reply into ChildrenOccurencesDetails. It then
	 * lets prependOccPathPrefixIfRequired add occPathPrefix, depending on the scope creation mode,
	 * and converts the result into ChildrenDetails. processChildren passes an empty prefix for the
	 * root, while computeNextActions_Seq passes the parent's occurrence path so that the
	 * children's paths continue from it.
	 */
	public CompletableFuture<ChildrenDetails> getChildren(WebServiceContextBase context, String occPathPrefix,
	        String prdRefPID, NodeConfigXMLAttributeConditions conditions, CreateMBOMEnums.ScopeCreation creation,
	        String engConfigFilter) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext.println("CorrelationId: %s. Started getChildren".formatted(context.getCorrelationId()));
		ReplyMessageMeta<ReplyTo> meta = this.helper.createReplyMeta4JMSQueue(app);
		CompletableFuture<String> responseFuture = this.helper.waitForResponseFromJMS(meta, () -> this
		        .expandTillNonPhantomChildWS(app, meta, prdRefPID, conditions, engConfigFilter));
		return responseFuture
		        .thenApply(json -> this.getJsonb().fromJson(json,
		                ChildrenOccurencesDetails.class))
		        .thenApply(
		                childListDetails -> CreateMBOMBaseUtils.prependOccPathPrefixIfRequired(occPathPrefix,
		                        childListDetails, creation))
		        .thenApply(ChildrenDetails::from)
		        .whenComplete((r, e) -> {
			        if (e == null) {
				        logContext.println("CorrelationId: %s. Ended getChildren".formatted(app.getCorrelationId()));
			        } else {
				        logContext.println("CorrelationId: %s. Ended getChildren with exception: %s".formatted(
				                app.getCorrelationId(), e.getMessage()));
			        }
		        });
	}

	private URI getCreateRefsFromActionsURI() {
		return UriBuilder.fromUri(this.base.get3DSpaceBaseURI()).path("/resources")
		        .path("dsmfg/private/V0/invoke/delmodeler").path("createReferencesFromActions").build();
	}

	private CompletableFuture<Response> createReferencesFromActionsWS(WebServiceContext4App app,
	        ReplyMessageMeta<ReplyTo> meta, CreateRefsInputDTO dto) {
		var createRefsFromActionsURI = this.getCreateRefsFromActionsURI();
		var createRefsFromActionsJson = this.getJsonb().toJson(dto);
		return this.helper.httpPOSTAsyncAsPerReplyMeta(app, meta, createRefsFromActionsURI, Service.SPACE,
		        createRefsFromActionsJson);
	}

	/**
	 * Follows the same sequence as the other queue-reply calls: create the reply meta, send
	 * through the supplier, wait for the JSON, then parse it into CreateRefsOutputDTO.
	 */
	private CompletableFuture<CreateRefsOutputDTO> createReferencesFromActions(WebServiceContext4App app,
	        CreateRefsInputDTO dto) {
		ReplyMessageMeta<ReplyTo> meta = this.helper.createReplyMeta4JMSQueue(app);
		CompletableFuture<String> responseFuture = this.helper.waitForResponseFromJMS(meta,
		        () -> this.createReferencesFromActionsWS(app, meta, dto));
		return responseFuture.thenApply(json -> this.getJsonb().fromJson(json, CreateRefsOutputDTO.class));
	}

	/**
	 * virtualIdToMBOMRef is the mapping from virtual IDs to created manufacturing references
	 * accumulated so far. createRefsInSequentialChunks sends, with each chunk, the map taken from
	 * the output combined so far.
	 */
	public CompletableFuture<CreateRefsOutputDTO> createRefs(WebServiceContextBase context,
	        Map<String, MfgItemInstantiationInformationDTO> instInfos, Map<String, String> virtualIdToMBOMRef,
	        String mfgItemPrefix) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext.println("CorrelationId: %s. Started createRefs".formatted(context.getCorrelationId()));
		return this.createReferencesFromActions(app,
		        new CreateRefsInputDTO(instInfos, virtualIdToMBOMRef, mfgItemPrefix))
		        .whenComplete((r, e) -> {
			        if (e == null) {
				        logContext.println("CorrelationId: %s. Ended createRefs".formatted(app.getCorrelationId()));
			        } else {
				        logContext.println("CorrelationId: %s. Ended createRefs with exception: %s".formatted(
				                app.getCorrelationId(), e.getMessage()));
			        }
		        });
	}

	private URI getCreateInstsAndLinksFromActionsURI() {
		return UriBuilder.fromUri(this.base.get3DSpaceBaseURI()).path("/resources")
		        .path("dsmfg/private/V0/invoke/delmodeler").path("createImplementingMfgItemsAndLinks").build();
	}

	private CompletableFuture<Response> createInstancesAndLinksFromActionsWS(WebServiceContext4App app,
	        ReplyMessageMeta<ReplyTo> meta, CreateInstancesAndLinksFromActionsInput input) {
		var createInstsAndLinksFromActionsURI = this.getCreateInstsAndLinksFromActionsURI();
		var inputJson = this.getJsonb().toJson(input);
		var responseFuture = this.helper.httpPOSTAsyncAsPerReplyMeta(app, meta, createInstsAndLinksFromActionsURI,
		        Service.SPACE, inputJson);
		return responseFuture;
	}

	/**
	 * Sends one chunk of instantiation information to the createImplementingMfgItemsAndLinks
	 * endpoint and parses the reply into CreateInstsAndLinksOutputDTO.
	 */
	private CompletableFuture<CreateInstsAndLinksOutputDTO> createInstsAndLinks(WebServiceContext4App app,
	        CreateInstancesAndLinksFromActionsInput input) {
		ReplyMessageMeta<ReplyTo> meta = this.helper.createReplyMeta4JMSQueue(app);
		CompletableFuture<String> responseFuture = this.helper.waitForResponseFromJMS(meta,
		        () -> this.createInstancesAndLinksFromActionsWS(app, meta, input));
		return responseFuture
		        .thenApply(json -> this.getJsonb().fromJson(json, CreateInstsAndLinksOutputDTO.class));
	}

	public CompletableFuture<CreateInstsAndLinksOutputDTO> createInstsAndLinks(WebServiceContextBase context,
	        Map<String, MfgItemInstantiationInformationDTO> instInfos, boolean bOneDelmiaAggregationMode,
	        String mfgItemPrefix) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext.println("CorrelationId: %s. Started createInstsAndLinks".formatted(context.getCorrelationId()));
		@SuppressWarnings("unchecked")
		var xmlLinkAuthoringConfig = (String) context.ctxGetSafe("xmlLinkAuthoringConfig").orElse(null);
		return this
		        .createInstsAndLinks(app, new CreateInstancesAndLinksFromActionsInput(instInfos,
		                bOneDelmiaAggregationMode,
		                mfgItemPrefix,
		                xmlLinkAuthoringConfig))
		        .whenComplete((r, e) -> {
			        if (e == null) {
				        logContext.println("CorrelationId: %s. Ended createInstsAndLinks".formatted(app.getCorrelationId()));
			        } else {
				        logContext.println("CorrelationId: %s. Ended createInstsAndLinks with exception: %s".formatted(
				                app.getCorrelationId(), e.getMessage()));
			        }
		        });
	}

	/**
	 * Turns each occurrence with an empty proposal into a create proposal. Distinct instance PIDs
	 * are resolved to reference IDs. Leaf flags, engineering made-from data and deformability data
	 * are then fetched in parallel, with the last two fetched only when the row preference is on.
	 * Type belonging is looked up for every possible creation type. Finally, each entry's creation
	 * type, scope need and virtual ID are derived from these results.
	 */
	private CompletableFuture<Map<String, ProposalComputeInfo.ProposalComputeInfoBase>> liftEmptyProposalPreReqsToCreate(
	        WebServiceContext4App app,
	        Map<String, ProposalComputeInfo.EmptyProposalComputeInfo> emptyInfos,
	        CreateMBOMEnums.CreateMode mode,
	        CreateMBOMEnums.ScopeCreation creation) {
		// With no empty entries, no remote call is made and an empty map is returned at once.
		if (emptyInfos.isEmpty()) {
			return CompletableFuture.completedFuture(Collections.emptyMap());
		}
		// Several occurrence paths can share one instance PID, so duplicates are removed before
		// the lookup and each PID is sent only once.
		var prdInstPIDs = emptyInfos.values().stream()
		        .map(ProposalComputeInfo.EmptyProposalComputeInfo::getPrdInstPID)
		        .distinct().collect(Collectors.<String, ArrayList<String>>toCollection(ArrayList::new));
		var refIDFromInstPIDsFuture = this.space3dRequestorCloudSpecificHandler.getRefIDFromInstPIDs(app,
		        prdInstPIDs);
		// Must already be stored in the context under "dgtMfgPreferences". It is read before the
		// reference-ID lookup completes.
		var dgtMfgPrefs = (DgtMfgPreferences) app.ctxGetOrThrow("dgtMfgPreferences");
		return refIDFromInstPIDsFuture.thenCompose(refIDFromInstPIDs -> {
			// Passes the reference IDs already fetched, so the leaf-flag overload does not repeat
			// the instance-to-reference lookup.
			var instPIDsToIsLeafMapFuture = getInstPIDsToIsLeaf(app,
			        prdInstPIDs, refIDFromInstPIDs);
			var refIDs = refIDFromInstPIDs.values().stream().distinct().toList();
			CompletableFuture<Map<String, List<Map<String, String>>>> engMadeFromByRefFuture;
			CompletableFuture<Map<String, Map<String, String>>> deformabilityInfoByRefFuture;
			// When the row preference is off, both maps are empty. engMadeFrom and
			// deformabilityInfo are then null for every entry, and only the two default types take
			// part in type belonging.
			if (dgtMfgPrefs.isTakeIntoAccountRow()) {
				engMadeFromByRefFuture = this.space3dRequestorCloudSpecificHandler.getEngMadeFrom(app, refIDs);
				deformabilityInfoByRefFuture = new DeformableProductMFN(app,
				        this.base.getServiceURLRegistry(),
				        dgtMfgPrefs,
				        this.base.getRestfulClientService(),
				        this.base.getManagedExecService(),
				        this.defaultExecService,
				        this.base.getJsonbService(),
				        this.helper)
				                .getDeformableProductForGivenProduct(
				                        new LinkedHashSet<>(refIDs));
			} else {
				engMadeFromByRefFuture = CompletableFuture.completedFuture(Collections.emptyMap());
				deformabilityInfoByRefFuture = CompletableFuture.completedFuture(Collections.emptyMap());
			}
			// parMap3 waits for all three futures and packs their results into one Tuple3. A
			// failure in any of them fails the whole step.
			var tupleFuture = JavaUtils.parMap3(
			        instPIDsToIsLeafMapFuture,
			        engMadeFromByRefFuture,
			        deformabilityInfoByRefFuture,
			        Tuple3::of);
			// The leaf and assembly default types are always added to the types queried, so their
			// belonging is known even when no made-from or deformability data produced other
			// types.
			var typesOfPrds = Set.of(CreateMBOMConstants.leafDefaultType,
			        CreateMBOMConstants.assemblyDefaultType);
			return tupleFuture.thenCompose(trp -> {
				var instPIDsToIsLeafMap = trp.v1();
				var engMadeFromByRef = trp.v2();
				var deformabilityInfoByRef = trp.v3();
				return this
				        .getMfgTypeBelonging4AllPossibleTypes(
				                app,
				                typesOfPrds,
				                engMadeFromByRef,
				                deformabilityInfoByRef)
				        .thenApply(typeToMfgTypeBelongingMap -> {
					        var proposals = new HashMap<String, ProposalComputeInfo.ProposalComputeInfoBase>();
					        for (var entry : emptyInfos.entrySet()) {
						        var prdOccPath = entry.getKey();
						        var emptyProposalInfo = entry.getValue();
						        var prdInstPID = emptyProposalInfo.prdInstPID;
						        var prdRefPID = emptyProposalInfo.prdRefPID;
						        // Every instance PID must have a leaf flag. A reference that the
						        // leaf lookup did not answer leaves its instances out of the map,
						        // and the NoSuchElementException then fails the whole future.
						        var isLeaf = JavaUtils.getFromMap(prdInstPID, instPIDsToIsLeafMap)
						                .orElseThrow(() -> new NoSuchElementException(
						                        "prdInstPID: %s is not found in the Map instPIDsToIsLeafMap"
						                                .formatted(prdInstPID)));
						        var engMadeFrom = JavaUtils.getFromMap(prdRefPID, engMadeFromByRef).orElse(null);
						        var deformabilityInfo = JavaUtils.getFromMap(prdRefPID,
						                deformabilityInfoByRef)
						                .orElse(null);
						        var creationType = emptyProposalInfo.getCreationType(
						                mode,
						                isLeaf, engMadeFrom,
						                deformabilityInfo);

						        // The chosen creation type must be one of the types queried in
						        // getMfgTypeBelonging4AllPossibleTypes; otherwise the future fails
						        // with a NoSuchElementException.
						        var creationTypeBelonging = JavaUtils.getFromMap(
						                creationType, typeToMfgTypeBelongingMap)
						                .orElseThrow(() -> new NoSuchElementException(
						                        "creationType: '%s' is not found in Map typeToMfgTypeBelongingMap"
						                                .formatted(creationType)));
						        var needToCreateScope = emptyProposalInfo.needToCreateScope(
						                mode, creation, isLeaf, creationTypeBelonging);

						        // Whether the virtual ID is for a scope is decided by
						        // needToCreateScope, which depends on the mode, the scope creation
						        // setting, the leaf flag and the type belonging computed just
						        // above.
						        var creationMfgVirtualID = emptyProposalInfo.getCreationMfgVirtualID(
						                needToCreateScope,
						                emptyProposalInfo.isPrdLeaf(mode, isLeaf));
						        var proposalComputeInfo = new ProposalComputeInfo.CreateProposalComputeInfo(
						                emptyProposalInfo.prdOccPath,
						                creationType,
						                creationMfgVirtualID,
						                engMadeFrom,
						                deformabilityInfo,
						                emptyProposalInfo.targetProcessPID,
						                emptyProposalInfo.targetMfgItemVirtualID);

						        // Results are keyed by the incoming map key, so the output has
						        // exactly the same occurrence paths as emptyInfos.
						        proposals.put(prdOccPath, proposalComputeInfo);
					        }
					        return proposals;
				        });
			});
		});

	}

	/**
	 * Needs at least two arguments: the comma-joined titles of all scoped items, then the title of
	 * the chosen one. Any further arguments are ignored.
	 */
	private String createMfgItemWarn_PrdHasManyScopesButOneSel(String... params) {
		return "The product has more than one Mfg.Item scopes [%s], considered the first created '%s' among them!"
		        .formatted(params[0], params[1]);
	}

	/**
	 * Takes the released, frozen and in-work state names, in that order, as
	 * handleAmbiguousProposalPreReqs passes them.
	 */
	private String createMfgItemErrorMsgProductNoHighestState(String... params) {
		return "Ignored as product has multiple scopes and none of them are in valid maturity state (It should be in %s or %s or %s state)"
		        .formatted(params[0], params[1], params[2]);
	}

	/**
	 * Handles occurrences that have several scoped manufacturing items. Essential attributes for
	 * every scoped PID are fetched in one call. AmbigResolverWithBaseLineState then picks one item
	 * per occurrence against the baseline states. A pick becomes a reuse proposal with a warning;
	 * no pick becomes an ignore proposal with a message listing the valid states.
	 */
	private CompletableFuture<Map<String, ProposalComputeInfo.ProposalComputeInfoBase>> handleAmbiguousProposalPreReqs(
	        WebServiceContext4App app,
	        Map<String, ProposalComputeInfo.AmbiguousProposalComputeInfo> ambiguousInfos) {
		if (ambiguousInfos.isEmpty()) {
			return CompletableFuture.completedFuture(Collections.emptyMap());
		}
		var allScopedMfgPIDs = ambiguousInfos.values().stream()
		        .flatMap(info -> info.getScopedMfgPIDs().stream())
		        .distinct().collect(Collectors.<String, ArrayList<String>>toCollection(ArrayList::new));

		CompletableFuture<Map<String, Map<ShortAttribute, String>>> essentialRefAttributesByADKFuture;
		// No attribute request is made when no entry has scoped PIDs; the resolver then works with
		// an empty attribute map.
		if (!allScopedMfgPIDs.isEmpty()) {
			essentialRefAttributesByADKFuture = this.space3dRequestorCloudSpecificHandler.getEssentialRefAttributesByADK(app, allScopedMfgPIDs);
		} else {
			essentialRefAttributesByADKFuture = CompletableFuture.completedFuture(Collections.emptyMap());
		}
		return essentialRefAttributesByADKFuture.thenApply(essentialRefAttributesByADK -> {
			var proposals = new HashMap<String, ProposalComputeInfo.ProposalComputeInfoBase>();
			for (var entry : ambiguousInfos.entrySet()) {
				var prdOccPath = entry.getKey();
				var ambiguousInfo = entry.getValue();
				var scopedMfgPIDs = ambiguousInfo.getScopedMfgPIDs();
				var baseLineState = ambiguousInfo.getBaseLineState();

				var resolvedItemPID = new AmbigResolverWithBaseLineState()
				        .getItemPIDAfterResolvingAmbiguity(scopedMfgPIDs, baseLineState, essentialRefAttributesByADK);

				var proposalComputeInfo = resolvedItemPID
				        .map(ambigItemPID -> {
					        // Titles are joined with commas in the map's iteration order. For
					        // example, map values T1 and T2 with T1 chosen give the warning
					        // "...scopes [T1,T2], considered the first created 'T1' among them!".
					        var titleVerMap = CreateMBOMBaseUtils.getRefTitleWithRevision(
					                scopedMfgPIDs, essentialRefAttributesByADK);
					        var titles = String.join(",", titleVerMap.values());

					        // The chosen PID must have a title in the map; otherwise a
					        // RuntimeException fails the whole future.
					        var firstAmbItemTitle = JavaUtils.getFromMap(ambigItemPID, titleVerMap)
					                .orElseThrow(() -> new RuntimeException("Couldn't get the title of firstAmbigItem"));
					        var warnMessage = this.createMfgItemWarn_PrdHasManyScopesButOneSel(titles,
					                firstAmbItemTitle);

					        var compInfo = new ProposalComputeInfo.ReUseProposalComputeInfo(
					                ambiguousInfo.prdOccPath,
					                ambiguousInfo.targetProcessPID,
					                ambiguousInfo.targetMfgItemVirtualID,
					                List.of(ambigItemPID));

					        compInfo.addWarningMessages(warnMessage); // warn
					        var logMessage = "Default Proposal for : (" + prdOccPath
					                + ") is changed from Ignore to ReUse the scoped MfgItem : " + ambigItemPID
					                + " with iTargetProcessPID as : " + ambiguousInfo.targetProcessPID
					                + " and targetMfgItemVirtualID as : " + ambiguousInfo.targetMfgItemVirtualID;
					        return new ProposalComputeInfoWithLog(compInfo, logMessage);
				        }).orElseGet(() -> {
					        var errorMsg = this.createMfgItemErrorMsgProductNoHighestState(baseLineState.released(),
					                baseLineState.frozen(), baseLineState.inWork());

					        var compInfo = new ProposalComputeInfo.IgnoreProposalComputeInfo(
					                ambiguousInfo.prdOccPath,
					                ambiguousInfo.targetProcessPID,
					                ambiguousInfo.targetMfgItemVirtualID,
					                scopedMfgPIDs);

					        compInfo.addIgnoreMessage(errorMsg); // ignore
					        var logMessage = "Default Proposal for : (" + prdOccPath
					                + ") is Ignored as product has multiple scopes and none of them are in valid maturity state";
					        return new ProposalComputeInfoWithLog(compInfo, logMessage);
				        });

				// Only the proposal part of the record becomes the value for this occurrence path.
				proposals.put(prdOccPath, proposalComputeInfo.proposalComputeInfo());
			}
			return proposals;
		});
	}

	/**
	 * Computes the default proposal per product occurrence. Empty prerequisites are lifted to create
	 * proposals, ambiguous ones are resolved, and the rest pass through. Terminal-product children
	 * and reference attributes are then attached.
	 */
	private CompletableFuture<ActionProposalsDTO> getDefaultProposals(
	        WebServiceContext4App app,
	        ChildrenDetails details,
	        Map<String, List<String>> scopedMfgPIDsMap,
	        String mbomRefPID,
	        CreateMBOMEnums.CreateMode mode,
	        CreateMBOMEnums.ScopeCreation creation,
	        BaseLineState baseLineState) {
		// Every prerequisite goes into exactly one of the three maps below, so their keys are
		// disjoint and the later merges cannot collide.
		var defaultProposalPreReqs = ActionComputeUtil.collectDefaultProposalPreReqs(details,
		        scopedMfgPIDsMap, mbomRefPID,
		        mode, creation, baseLineState);
		var emptyInfos = new HashMap<String, ProposalComputeInfo.EmptyProposalComputeInfo>();
		var ambiguousInfos = new HashMap<String, ProposalComputeInfo.AmbiguousProposalComputeInfo>();
		var others = new HashMap<String, ProposalComputeInfo.ProposalComputeInfoBase>();
		for (var entry : defaultProposalPreReqs.entrySet()) {
			var prdOccPath = entry.getKey();
			var proposalComputeInfo = entry.getValue();
			if (proposalComputeInfo instanceof ProposalComputeInfo.EmptyProposalComputeInfo empty) {
				emptyInfos.put(prdOccPath, empty);
			} else if (proposalComputeInfo instanceof ProposalComputeInfo.AmbiguousProposalComputeInfo ambiguous) {
				ambiguousInfos.put(prdOccPath, ambiguous);
			} else {
				others.put(prdOccPath, proposalComputeInfo);
			}
		}
		// The empty-entry and ambiguous-entry computations both start here and run concurrently;
		// neither waits for the other.
		var liftEmptyProposalPreReqsToCreateFuture = this.liftEmptyProposalPreReqsToCreate(app, emptyInfos, mode,
		        creation);
		var handleAmbiguousProposalPreReqsFuture = this.handleAmbiguousProposalPreReqs(app, ambiguousInfos);
		var liftedAndResolvedFuture = liftEmptyProposalPreReqsToCreateFuture.thenCombine(handleAmbiguousProposalPreReqsFuture,
		        ImmutableUtils::mergeMaps);
		// The pass-through entries are wrapped in an already completed future so they can be
		// merged with the same thenCombine and mergeMaps call.
		var updatedProposalsFuture = liftedAndResolvedFuture.thenCombine(CompletableFuture.completedFuture(others), ImmutableUtils::mergeMaps);

		var updatedProposalsWithAddedInfoF = updatedProposalsFuture.thenCompose(updatedProposals -> {
			// Collectors.toMap rejects null values, so every merged proposal must return a
			// non-null instance PID. The keys are unique because they come from a map.
			var proposalKeysToPrdInstPIDs = updatedProposals.entrySet().stream()
			        .map(e -> Map.entry(e.getKey(), e.getValue().getPrdInstPID()))
			        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			var prdInstPIDs = proposalKeysToPrdInstPIDs.values().stream().distinct()
			        .collect(Collectors.<String, ArrayList<String>>toCollection(ArrayList::new));
			var refsFuture = this.space3dRequestorCloudSpecificHandler.getRefIDFromInstPIDs(app, prdInstPIDs);
			return refsFuture.thenCompose(instPIDsToRefIDsMap -> {
				var refIDs = instPIDsToRefIDsMap.values().stream().distinct()
				        .collect(Collectors.toCollection(ArrayList::new));
				var childInstPIDsFuture = this.space3dRequestorCloudSpecificHandler.getChildInstPIDs(app, refIDs);
				var refAttributesFuture = this.space3dRequestorCloudSpecificHandler.getRefAttributes(app, refIDs);
				var proposalsWithAddedInfoFuture = childInstPIDsFuture.thenCombine(refAttributesFuture,
				        (childInstPIDs, refAttributes) -> {
					        var updatedProposalsWithAddedInfo = new HashMap<String, ProposalComputeInfo.ProposalComputeInfoBase>();
					        for (var proposalForPrdOccPathEntry : updatedProposals.entrySet()) {
						        var prdOccPath = proposalForPrdOccPathEntry.getKey();
						        var proposal = proposalForPrdOccPathEntry.getValue();
						        var infoCollected = proposal.isInfoCollected();
						        // Only proposals whose information is collected go into the
						        // result; the others are dropped from it entirely, not merely left
						        // without children and attributes.
						        if (infoCollected) {
							        // The reference ID found for the proposal's instance PID. The
							        // children and attribute maps are keyed by reference ID.
							        var prdRefID = JavaUtils.getFromMap(prdOccPath, proposalKeysToPrdInstPIDs)
							                .flatMap(pID -> JavaUtils.getFromMap(pID, instPIDsToRefIDsMap));
							        // When the reference ID or its entry is missing, an empty
							        // children list and an empty attribute map are attached
							        // instead of failing.
							        List<String> childInstPIDValue = prdRefID
							                .flatMap(pID -> JavaUtils.getFromMap(pID, childInstPIDs))
							                .orElseGet(ArrayList::new);
							        Map<String, Object> refAttributesValue = prdRefID
							                .flatMap(pID -> JavaUtils.getFromMap(pID, refAttributes))
							                .orElseGet(HashMap::new);
							        proposal.addTerminalProductChildrenInfo(childInstPIDValue);
							        proposal.addTerminalProductRefAttrsInfo(refAttributesValue);
							        updatedProposalsWithAddedInfo.put(prdOccPath, proposal);
						        }
					        }
					        return updatedProposalsWithAddedInfo;
				        });
				return proposalsWithAddedInfoFuture;
			});
		});
		// The enriched proposals are first reduced to the default proposals by ActionComputeUtil
		// and then converted into the DTO that the openness computation takes as input.
		var defaultActionsDtoF = updatedProposalsWithAddedInfoF
		        .thenApply(p -> ActionComputeUtil.getDefaultProposal(p))
		        .thenApply(ActionComputeUtil::actionProposalsToDTO);
		return defaultActionsDtoF;
	}

	private CompletableFuture<Map<String, IMfgItemCreateOpennessNew.IActionProposal>> computeProposalsWithOpenness(
	        WebServiceContext4App app,
	        String prdRefPID,
	        String mbomRefPID,
	        ChildrenOccurencesDetails details,
	        NodeConfigXMLAttributeConditions conditions,
	        ActionProposalsDTO proposals,
	        CreateMBOMEnums.CreateMode mode, CreateMBOMEnums.ScopeCreation creation,
	        String topRootMfgItemPID,
	        String engConfigFilter) {

		// Packs the product and MBOM references, the top root item, the expansion details, the
		// conditions, the mode settings, the filter and the default proposals into one input. The
		// handler's result is converted back into action proposals.
		var actionsOpennessComputeInput = new ActionsOpennessComputeInput(
		        prdRefPID, mbomRefPID,
		        topRootMfgItemPID, details,
		        conditions, mode, creation,
		        engConfigFilter, proposals);

		return this.space3dRequestorCloudSpecificHandler.computeProposalsWithOpenness(app, actionsOpennessComputeInput).thenApply(ActionComputeUtil::dtoToActionProposals);
	}

	private CompletableFuture<Map<String, IMfgItemCreateOpennessNew.IActionProposal>> computeProposalsWithOpenness(WebServiceContext4App app,
	        String prdRefPID, String mbomRefPID,
	        ChildrenDetails details,
	        NodeConfigXMLAttributeConditions conditions,
	        ActionProposalsDTO proposals,
	        CreateMBOMEnums.CreateMode mode, CreateMBOMEnums.ScopeCreation creation,
	        String topRootMfgItemPID, String engConfigFilter) {
		// Converts the children details into their DTO form and defers to the overload that builds
		// the openness input.
		return this.computeProposalsWithOpenness(app, prdRefPID, mbomRefPID, details.toDto(), conditions, proposals,
		        mode, creation, topRootMfgItemPID, engConfigFilter);
	}

	private CompletableFuture<Map<String, ProcessTypeBelonging>> getMfgTypeBelonging4AllPossibleTypes(
	        WebServiceContext4App app,
	        Set<String> typesOfPrds,
	        Map<String, List<Map<String, String>>> engMadeFromByRef,
	        Map<String, Map<String, String>> deformabilityInfoByRef) {
		// Flattens every made-from list and every deformability map, skipping null ones, and
		// expands each into its possible creation types. These are deduplicated through a set, the
		// product default types are appended, and the result is deduplicated again. For example,
		// made-from giving X, deformability giving X and Y, plus the two defaults yields four
		// types, each queried once.
		var possibleTypes = Stream.concat(Stream.concat(
		        engMadeFromByRef.values().stream().filter(Objects::nonNull)
		                .flatMap(List::stream),
		        deformabilityInfoByRef.values().stream()).filter(Objects::nonNull)
		        .flatMap(tp -> CreateMBOMBaseUtils.getPossibleCreationTypes(tp).stream())
		        .collect(Collectors.toUnmodifiableSet()).stream(), typesOfPrds.stream()).distinct().toList();
		return this.space3dRequestorCloudSpecificHandler.getMfgTypeBelonging(app, possibleTypes);
	}

	/**
	 * Asks for the leaf flag once per reference rather than once per instance. For example, i1 and
	 * i2 on reference r1 and i3 on r2 lead to a request for [r1, r2]; answers r1=true and r2=false
	 * give i1=true, i2=true, i3=false. Instances whose reference is unknown or unanswered are left
	 * out of the result.
	 */
	private CompletableFuture<Map<String, Boolean>> getInstPIDsToIsLeaf(WebServiceContext4App app,
	        List<String> prdInstPIDs,
	        Map<String, String> refIDFromInstPIDs) {
		final var keys = new HashSet<>(prdInstPIDs);

		// Entries for instance PIDs that were not requested are filtered out before inverting the
		// map, so only the requested instances are answered.
		var refIDsToInstPIDs = refIDFromInstPIDs.entrySet().stream()
		        .filter(e -> keys.contains(e.getKey()))
		        .collect(Collectors.groupingBy(Map.Entry::getValue,
		                Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(ArrayList::new))));

		var refs = new ArrayList<>(refIDsToInstPIDs.keySet());
		var prdRefPIDsToIsLeafFuture = this.space3dRequestorCloudSpecificHandler.getIsLeafFromRefPIDs(app, refs);
		return prdRefPIDsToIsLeafFuture.thenApply(prdRefPIDsToIsLeaf -> {
			var instPIDsToIsLeaf = new HashMap<String, Boolean>();
			for (var refIDToIsLeafEntry : prdRefPIDsToIsLeaf.entrySet()) {
				var refID = refIDToIsLeafEntry.getKey();
				var isLeaf = refIDToIsLeafEntry.getValue();
				// The handler's answer must contain only references that were requested, because
				// each answered key is looked up here in the inverted map.
				for (var instPID : refIDsToInstPIDs.get(refID)) {
					instPIDsToIsLeaf.put(instPID, isLeaf);
				}
			}
			return instPIDsToIsLeaf;
		});
	}

	private CompletableFuture<Map<String, Boolean>> getInstPIDsToIsLeaf(WebServiceContext4App app,
	        List<String> prdInstPIDs) {
		// Overload for callers that have only instance PIDs: it looks up their reference IDs first
		// and then proceeds as above.
		return this.space3dRequestorCloudSpecificHandler.getRefIDFromInstPIDs(app, prdInstPIDs)
		        .thenCompose(refIDFromInstPIDs -> getInstPIDsToIsLeaf(app, prdInstPIDs, refIDFromInstPIDs));
	}

	private CompletableFuture<Map<String, ProcessTypeBelonging>> getPrdOccToMfgTypeBelonging(WebServiceContext4App app,
	        Map<String, String> prdOccToRefPID) {
		// The values here are the types to be created, as getInstantiationActions passes them.
		// Occurrences are grouped by type so that each distinct type is queried once and its
		// belonging is then copied to every occurrence of that type.
		var refToPrdOcc = prdOccToRefPID.entrySet().stream()
		        .collect(Collectors.groupingBy(Map.Entry::getValue,
		                Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(ArrayList::new))));

		var refsToDiscpln = new ArrayList<>(refToPrdOcc.keySet());
		var refToMfgTypeBelongingFuture = this.space3dRequestorCloudSpecificHandler.getMfgTypeBelonging(app,
		        refsToDiscpln);
		return refToMfgTypeBelongingFuture.thenApply(refToMfgTypeBelonging -> {
			var prdOccPathToMfgTypeBelonging = new HashMap<String, ProcessTypeBelonging>();
			for (var refToMfgTypeBelongingEntry : refToMfgTypeBelonging.entrySet()) {
				var ref = refToMfgTypeBelongingEntry.getKey();
				var mfgTypeBelonging = refToMfgTypeBelongingEntry.getValue();
				for (var prdOcc : refToPrdOcc.get(ref)) {
					prdOccPathToMfgTypeBelonging.put(prdOcc, mfgTypeBelonging);
				}
			}
			return prdOccPathToMfgTypeBelonging;
		});
	}

	private CompletableFuture<Map<String, CreateMBOMEnums.ParentWorkUnderStatus>> getPrdOccToParentWorkUnderStatusMap(
	        WebServiceContext4App app,
	        Map<String, InstActionComputeInfo.EmptyInstActionComputeInfo> emptyInfos,
	        // list of non-empty infos
	        Map<String, InstActionComputeInfo.ReUseInstActionComputeInfo> reUseInfos) {
		// Collects the target manufacturing item PID of every create and reuse entry and groups
		// the occurrence paths by target. Each empty entry here must carry a CreateActionProposal,
		// or the cast throws. The two maps share no key, because getInstantiationActions puts each
		// prerequisite into at most one of them.
		var targetPIDToPrdOccs = ImmutableUtils.mergeMaps(emptyInfos.entrySet().stream()
		        .map(entry -> {
			        final var prdOccPathStr = entry.getKey();
			        final var emptyInstActionComputeInfo = entry.getValue();
			        var actionProposal = emptyInstActionComputeInfo.actionProposal();
			        return new AbstractMap.SimpleImmutableEntry<>(prdOccPathStr,
			                CreateActionProposal.class.cast(actionProposal)
			                        .getTargetMfgItemPID());
		        }).collect(Collectors.toMap(AbstractMap.SimpleImmutableEntry::getKey,
		                AbstractMap.SimpleImmutableEntry::getValue)),
		        reUseInfos.entrySet().stream()
		                .map(entry -> {
			                final var prdOccPathStr = entry.getKey();
			                final var reUseInstActionComputeInfo = entry.getValue();
			                return new AbstractMap.SimpleImmutableEntry<>(prdOccPathStr,
			                        reUseInstActionComputeInfo.reUseActionProposal().getTargetMfgItemPID());
		                }).collect(Collectors.toMap(AbstractMap.SimpleImmutableEntry::getKey,
		                        AbstractMap.SimpleImmutableEntry::getValue)))
		        .entrySet()
		        .stream()
		        .collect(Collectors.groupingBy(Map.Entry::getValue,
		                Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(ArrayList::new))));
		var targetPIDs = new ArrayList<String>(targetPIDToPrdOccs.keySet());
		// Statuses are requested once for each distinct target PID and then copied to every
		// occurrence that points at it.
		var targetPIDToStatusFuture = this.space3dRequestorCloudSpecificHandler.getAggMfgItemWorkUnderStatuses(app,
		        targetPIDs);
		return targetPIDToStatusFuture.thenApply(targetPIDToStatus -> {
			var prdOccPathToParentWorkUnderStatus = new HashMap<String, CreateMBOMEnums.ParentWorkUnderStatus>();
			for (var targetPIDToStatusEntry : targetPIDToStatus.entrySet()) {
				var targetPID = targetPIDToStatusEntry.getKey();
				var status = targetPIDToStatusEntry.getValue();
				// the same target PID can be shared by several product occurrences
				for (var prdOcc : targetPIDToPrdOccs.get(targetPID)) {
					prdOccPathToParentWorkUnderStatus.put(prdOcc, status);
				}
			}
			return prdOccPathToParentWorkUnderStatus;
		});
	}

	private CompletableFuture<Tuple2<Map<String, MfgItemInstantiationInformationDTO>, MapMonoid<String, Double>>> getInstantiationActions(
	        WebServiceContext4App app,
	        Map<String, IMfgItemCreateOpennessNew.IActionProposal> proposals,
	        Map<String, Double> parsedInstTreeOrderMap,
	        CreateMBOMEnums.CreateMode mode,
	        CreateMBOMEnums.ScopeCreation creation) {
		// ActionComputeUtil later receives the full prerequisite map; the maps built below only
		// choose what the three lookups are asked for.
		var instantiationPreReqs = ActionComputeUtil.collectInstantiationPreReqs(proposals, mode);

		var emptyInstInfos = new LinkedHashMap<String, InstActionComputeInfo.EmptyInstActionComputeInfo>();
		// only list of non-empty infos
		var reUseInstInfos = new LinkedHashMap<String, InstActionComputeInfo.ReUseInstActionComputeInfo>();
		Map<String, String> prdOccToTypesToBeCreated = new LinkedHashMap<>();
		for (var entry : instantiationPreReqs.entrySet()) {
			var prdOccPathStr = entry.getKey();
			var instInfo = entry.getValue();
			if (instInfo instanceof InstActionComputeInfo.EmptyInstActionComputeInfo empty) {
				// Only defined CREATE actions are sent for the leaf and work-under lookups. The
				// type to be created is recorded only when the proposal is a CreateActionProposal.
				if (!empty.isUndefinedAction() &&
				        empty.actionProposal().getAction() == IMfgItemCreateOpennessNew.IActionProposal.Action.CREATE) {
					emptyInstInfos.put(prdOccPathStr, empty);
					if (empty.actionProposal() instanceof CreateActionProposal prop) {
						prdOccToTypesToBeCreated.put(prdOccPathStr, prop.getTypeToBeCreated());
					}
				}
			} else if (instInfo instanceof InstActionComputeInfo.ReUseInstActionComputeInfo reUse) {
				reUseInstInfos.put(prdOccPathStr, reUse);
			}
		}
		// The type-belonging, leaf-flag and parent-status lookups are independent. All three start
		// here, and parMap3 waits for them together.
		var prdOccToMfgTypeBelongingFuture = getPrdOccToMfgTypeBelonging(
		        app,
		        prdOccToTypesToBeCreated);
		var prdInstPIDsToIsLeafFuture = getInstPIDsToIsLeaf(app,
		        emptyInstInfos.values().stream()
		                .map(InstActionComputeInfo.EmptyInstActionComputeInfo::prdInstPID)
		                .distinct()
		                .collect(Collectors.toCollection(ArrayList::new)));

		var prdOccPathToParentWorkUnderStatusFuture = getPrdOccToParentWorkUnderStatusMap(
		        app,
		        emptyInstInfos,
		        reUseInstInfos);
		return JavaUtils.parMap3(prdOccToMfgTypeBelongingFuture,
		        prdInstPIDsToIsLeafFuture,
		        prdOccPathToParentWorkUnderStatusFuture,
		        (prdOccToTypeBelongingMap, prdInstPIDsToIsLeafMap, prdOccPathToParentWorkUnderStatusMap) -> {
			        var instantiationActions = ActionComputeUtil.getInstantiationActions(
			                app,
			                instantiationPreReqs,
			                creation,
			                prdOccToTypeBelongingMap,
			                prdInstPIDsToIsLeafMap,
			                prdOccPathToParentWorkUnderStatusMap);
			        return instantiationActions;
		        }).thenApply(instantiationActions -> Tuple2.of(CreateMBOMBaseUtils.instantiationActionsToDTO(instantiationActions), MapMonoid.of(parsedInstTreeOrderMap)));

	}

	/**
	 * Computes the instantiation actions for one parent: scoped items excluding the obsolete
	 * state, then default proposals, openness-adjusted proposals and finally instantiation
	 * actions. Each stage starts only after the previous one completes, and a failure skips the
	 * remaining stages and is logged with its message.
	 */
	public CompletableFuture<Tuple2<Map<String, MfgItemInstantiationInformationDTO>, MapMonoid<String, Double>>> computeActions(
	        WebServiceContextBase context,
	        ChildrenDetails details,
	        String prdRefPID,
	        String mbomRefPID,
	        NodeConfigXMLAttributeConditions conditions,
	        String topRootMfgItemPID,
	        CreateMBOMPrefs createModePrefs,
	        BaseLineState baseLineState) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext.println("CorrelationId: %s. Started computeActions".formatted(context.getCorrelationId()));
		var scopedMfgPIDsFuture = space3dRequestorCloudSpecificHandler.getScopedMfgPIDsWithoutObsoleteState(app, details,
		        baseLineState.obsolete());
		return scopedMfgPIDsFuture
		        // default proposals
		        .thenCompose(scopedIds -> this.getDefaultProposals(app, details, scopedIds, mbomRefPID,
		                createModePrefs.createMode(), createModePrefs.scopeCreation(), baseLineState))
		        // proposals adjusted by openness
		        .thenCompose(proposals -> this.computeProposalsWithOpenness(app, prdRefPID, mbomRefPID, details,
		                conditions, proposals,
		                createModePrefs.createMode(), createModePrefs.scopeCreation(), topRootMfgItemPID,
		                createModePrefs.engConfigFilter()))
		        // instantiation actions
		        .thenCompose(proposals -> this.getInstantiationActions(app, proposals,
		                details.parsedInstTreeOrderMap(), createModePrefs.createMode(),
		                createModePrefs.scopeCreation()))
		        .whenComplete((r, e) -> {
			        if (e == null) {
				        logContext.println("CorrelationId: %s. Ended computeActions".formatted(app.getCorrelationId()));
			        } else {
				        logContext.println(
				                "CorrelationId: %s. Ended computeActions with exception: %s".formatted(
				                        app.getCorrelationId(), e.getMessage()));
			        }
		        });
	}

	/**
	 * Prints to standard output and writes the stack trace only when an exception is present; with
	 * a null Throwable it does nothing.
	 */
	private static void logSequenceFailure(List<Tuple2<Map<String, MfgItemInstantiationInformationDTO>, MapMonoid<String, Double>>> next, Throwable e) {
		if (e != null) {
			System.out.println(
			        "Exception occured while doing sequence in computeNextActions. Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private static Tuple2<Map<String, MfgItemInstantiationInformationDTO>, MapMonoid<String, Double>> mergeNextActions(
	        List<Tuple2<Map<String, MfgItemInstantiationInformationDTO>, MapMonoid<String, Double>>> next) {
		// Actions are merged with putAll in list order, so a later part overwrites an earlier one
		// on the same occurrence path. For example, {a:x} followed by {a:y, b:z} gives {a:y, b:z}.
		// The tree order maps are folded with MapMonoid.combine, starting from the empty monoid.
		var unzippedNextsTuple = JavaUtils.unzip(next);
		var actionParts = unzippedNextsTuple.v1();
		var instTreeOrderParts = unzippedNextsTuple.v2();
		var actionsForNextLevelF = new LinkedHashMap<String, MfgItemInstantiationInformationDTO>();
		for (var part : actionParts) {
			actionsForNextLevelF.putAll(part);
		}
		var instTreeOrderMapF = instTreeOrderParts.stream().reduce(MapMonoid.empty(), MapMonoid::combine);
		return Tuple2.of(actionsForNextLevelF, instTreeOrderMapF);
	}

	/**
	 * Accumulator for the sequential fold over next parents, holding the action map and the tree
	 * order map together. empty is the starting value; combine builds a new LinkedHashMap of
	 * actions and combines the tree order monoids without changing either operand.
	 */
	private record NextActionsWithInstTreeOrderMapMonoid(
	        Map<String, MfgItemInstantiationInformationDTO> nextActions,
	        MapMonoid<String, Double> instTreeOrderMap) {
		public static NextActionsWithInstTreeOrderMapMonoid of(
		        Map<String, MfgItemInstantiationInformationDTO> actionsForNextLevel,
		        MapMonoid<String, Double> instTreeOrderMap) {
			return new NextActionsWithInstTreeOrderMapMonoid(actionsForNextLevel, instTreeOrderMap);
		}

		public static NextActionsWithInstTreeOrderMapMonoid empty() {
			return new NextActionsWithInstTreeOrderMapMonoid(Collections.emptyMap(), MapMonoid.empty());
		}

		public NextActionsWithInstTreeOrderMapMonoid combine(NextActionsWithInstTreeOrderMapMonoid other) {
			var combinedActions = JavaUtils.<String, MfgItemInstantiationInformationDTO>mergeMaps(LinkedHashMap::new,
			        this.nextActions, other.nextActions);
			var combinedTreeOrder = this.instTreeOrderMap.combine(other.instTreeOrderMap);
			return new NextActionsWithInstTreeOrderMapMonoid(combinedActions, combinedTreeOrder);
		}
	}

	/**
	 * Computes the next level's actions for every parent returned by getNextParentsEbomMbomInfos.
	 * For each parent it expands the children under the parent's occurrence path, runs
	 * computeActions with the parent's product and MBOM references, and adds the result to the
	 * accumulator. With no parents, no request is made and an empty result is returned.
	 */
	private CompletableFuture<Tuple2<Map<String, MfgItemInstantiationInformationDTO>, MapMonoid<String, Double>>> computeNextActions_Seq(
	        final WebServiceContextBase context, final Map<String, String> childrenMap,
	        final Map<String, String> prdOccPathToRefPIDMap,
	        final NodeConfigXMLAttributeConditions conditions,
	        final String topRootMfgItemPID_actionComputeInput,
	        final CreateMBOMPrefs createModePrefs,
	        final BaseLineState baseLineState) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext
		        .println("CorrelationId: %s. Started computeNextActions".formatted(context.getCorrelationId()));
		final var ebomMbomInfos = getNextParentsEbomMbomInfos(childrenMap, prdOccPathToRefPIDMap);
		if (ebomMbomInfos.isEmpty()) {
			logContext
			        .println("CorrelationId: %s. Ended computeNextActions".formatted(app.getCorrelationId()));
			return CompletableFuture.completedFuture(Tuple2.of(Collections.emptyMap(), MapMonoid.empty()));
		} else {
			// the next parents are processed one after the other
			var futureOfFutures = ebomMbomInfos.stream()
			        .reduce(CompletableFuture.completedFuture(NextActionsWithInstTreeOrderMapMonoid.empty()),
			                (acc, ebomMbomInfo) -> acc.thenCompose(accv -> getChildren(app,
			                        ebomMbomInfo.ebomOccPathStr(),
			                        ebomMbomInfo.ebomRefPID(),
			                        conditions,
			                        createModePrefs.scopeCreation(),
			                        createModePrefs.engConfigFilter())
			                        .thenCompose(
			                                childrenDetails -> computeActions(
			                                        app,
			                                        childrenDetails,
			                                        ebomMbomInfo.ebomRefPID(),
			                                        ebomMbomInfo.mbomRefPID(),
			                                        conditions,
			                                        topRootMfgItemPID_actionComputeInput,
			                                        createModePrefs,
			                                        baseLineState))
			                        .thenApply(next -> accv
			                                .combine(NextActionsWithInstTreeOrderMapMonoid.of(next.v1(), next.v2()))
			                )), (acc1, acc2) -> {
				                throw new UnsupportedOperationException();
			                });
			// Unpacks the accumulator into the Tuple2 shape that computeActions also returns, so
			// both can be treated the same way by processActionsRec_NoPar.
			return futureOfFutures.thenApply(acc -> {
				return Tuple2.of(acc.nextActions(), acc.instTreeOrderMap());
			}).whenComplete((r, e) -> {
				if (e == null) {
					logContext.println(
					        "CorrelationId: %s. Ended computeNextActions".formatted(app.getCorrelationId()));
				} else {
					logContext.println(
					        "CorrelationId: %s. Ended computeNextActions with exception: %s".formatted(
					                app.getCorrelationId(), e.getMessage()));
				}
			});
		}
	}

	public CompletableFuture<Tuple2<Map<String, MfgItemInstantiationInformationDTO>, MapMonoid<String, Double>>> computeNextActions(
	        final WebServiceContextBase context, final Map<String, String> childrenMap,
	        final Map<String, String> prdOccPathToRefPIDMap,
	        final NodeConfigXMLAttributeConditions conditions,
	        final String topRootMfgItemPID_actionComputeInput,
	        final CreateMBOMPrefs createModePrefs,
	        final BaseLineState baseLineState) {
		// Delegates to the sequential variant, which handles the next parents one after the other.
		return computeNextActions_Seq(context, childrenMap, prdOccPathToRefPIDMap, conditions,
		        topRootMfgItemPID_actionComputeInput, createModePrefs, baseLineState);
	}

	/**
	 * Orders actions by their position in the product tree, using the accumulated tree order map.
	 * Both branches return a new LinkedHashMap, so the caller's map is never reordered in place.
	 */
	private Map<String, MfgItemInstantiationInformationDTO> sortActions(
	        Map<String, MfgItemInstantiationInformationDTO> actionsF,
	        MapMonoid<String, Double> instTreeOrderMapF) {
		if (actionsF.size() > 1) {
			var sortedActions = actionsF.keySet().stream()
			        .map(OccPathHolder::fromString)
			        .<OccPathHolder>toArray(OccPathHolder[]::new);
			// sort the occurrence paths by tree order
			var comparator = new OccPathComparatorByTreeOrder(instTreeOrderMapF.toImmutableMap());
			// parallelSort on an object array is stable, so occurrence paths that the comparator
			// ranks equal keep the iteration order of the incoming map.
			Arrays.parallelSort(sortedActions,
			        Comparator.comparing(OccPathHolder::occPathArr, comparator));
			var sortedActionsMap = new LinkedHashMap<String, MfgItemInstantiationInformationDTO>(
			        sortedActions.length);
			for (var item : sortedActions) {
				final var occPathStr = item.occPathStr();
				// The holder's occPathStr() is used as the key to fetch each value, so it must
				// equal the string the holder was parsed from.
				sortedActionsMap.put(occPathStr, actionsF.get(occPathStr));
			}
			return sortedActionsMap;
		} else {
			return new LinkedHashMap<>(actionsF);
		}
	}

	private CompletableFuture<CreateRefsOutput> createRefsInSequentialChunks(WebServiceContextBase context,
	        int chunkSize, Map<String, MfgItemInstantiationInformationDTO> prdActions,
	        Map<String, String> instantiateSpatialPrdMap, String mfgItemPrefix) {
		// The split is given the already sorted actions, so each chunk takes a contiguous part of
		// the tree order.
		var instChunks = JavaUtils.splitMapIntoChunks(chunkSize, prdActions);

		// The seed carries the incoming virtual-ID map, so the first chunk already sees the
		// references created at earlier levels.
		var futureNext = CompletableFuture
		        .completedFuture(CreateRefsOutput.emptyWithVirtualIDToMBOMRefMap(instantiateSpatialPrdMap));
		for (var chunk : instChunks) {
			// Each chunk is sent with the virtual-ID map of the output combined so far, and its
			// reply is combined into that output before the next chunk starts.
			futureNext = futureNext.thenCompose(next -> createRefs(context, chunk,
			        next.virtualIDToMBOMRefMap(), mfgItemPrefix)
			        .thenApply(dto -> next.combine(CreateRefsOutput.fromDTO(dto))));
		}
		return futureNext;
	}

	private CompletableFuture<CreateInstsAndLinksOutput> createInstsAndLinksInSequentialChunks(
	        final WebServiceContextBase context,
	        final int chunkSize,
	        final Map<String, MfgItemInstantiationInformationDTO> aggregateActions,
	        final boolean bOneDelmiaAggregationMode,
	        final String mfgItemPrefix) {
		// The chunks are sent one after the other, and each reply is combined into the accumulated
		// output. Unlike the reference step, no state from earlier chunks is sent with later ones.
		var instChunks = JavaUtils.splitMapIntoChunks(chunkSize, aggregateActions);

		var futureNext = CompletableFuture
		        .completedFuture(CreateInstsAndLinksOutput.empty());
		for (var chunk : instChunks) {
			futureNext = futureNext.thenCompose(next -> createInstsAndLinks(context, chunk,
			        bOneDelmiaAggregationMode, mfgItemPrefix)
			        .thenApply(dto -> next.combine(CreateInstsAndLinksOutput.fromDTO(dto))));
		}
		return futureNext;
	}

	/**
	 * Handles one level of actions and then recurses on the next. References are created in sorted
	 * chunks and the virtual-ID map is extended with them. Instances and links are created for the
	 * instantiation actions those requests return, and the next level's actions are computed from
	 * the returned children. The result is this level's result combined with the deeper levels'.
	 * An empty action map ends the recursion.
	 */
	private CompletableFuture<ResultMapContainer> processActionsRec_NoPar(WebServiceContextBase context,
	        Map<String, MfgItemInstantiationInformationDTO> actionsF,
	        MapMonoid<String, Double> instTreeOrderMapF,
	        final MapMonoid<String, String> virtualIdToMBOMRefMapF,
	        final NodeConfigXMLAttributeConditions conditions,
	        final String topRootMfgItemPID_actionComputeInput,
	        final CreateMBOMPrefs createModePrefs,
	        final BaseLineState baseLineState) {

		WebServiceContext4App app = (WebServiceContext4App) context;
		// An optional pool from the context; when it is absent, the recursive step runs on the
		// default executor instead.
		var workStealingPool = app.<ExecutorService>ctxGetSafe("workStealingPool");
		LogContext logContext = context.getLogContext();
		logContext.println("CorrelationId: %s. Started processActions".formatted(context.getCorrelationId()));
		if (!actionsF.isEmpty()) {
			var refScatterChunksFuture = createRefsInSequentialChunks(context,
			        CREATE_REFS_CHUNK_SIZE,
			        this.sortActions(actionsF, instTreeOrderMapF),
			        virtualIdToMBOMRefMapF.toImmutableMap(),
			        createModePrefs.mfgItemPrefix());
			// The extended map combines everything known before this level with the references
			// just created, and it is handed to the next level.
			var newVirtualIdToMBOMRefMapF = refScatterChunksFuture
			        .thenApply(refScatterChunksF -> virtualIdToMBOMRefMapF
			                .combine(MapMonoid.of(refScatterChunksF.virtualIDToMBOMRefMap())));
			var aggregateActionsFuture = refScatterChunksFuture
			        .thenCompose(
			                refScatterChunksF -> createInstsAndLinksInSequentialChunks(context,
			                        CREATE_INSTS_AND_LINKS_CHUNK_SIZE,
			                        this.sortActions(refScatterChunksF.instantiationActionsMap(), instTreeOrderMapF),
			                        createModePrefs.bOneDelmiaAggregationMode(),
			                        createModePrefs.mfgItemPrefix())
			        );
			// Because it composes on the instance-and-link future, the next level is computed only
			// after this level's instances and links are created. The reference future it reads
			// again has already completed by then.
			var nextActionsFuture = aggregateActionsFuture
			        .thenCompose(
			                aggregate -> refScatterChunksFuture
			                        .thenCompose(refScatterChunksFF -> computeNextActions(
			                                app,
			                                refScatterChunksFF.childrenMap(),
			                                refScatterChunksFF.prdOccPathToRefPIDMap(),
			                                conditions,
			                                topRootMfgItemPID_actionComputeInput,
			                                createModePrefs,
			                                baseLineState).thenApply(tp -> {
				                var futureActionsF = tp.v1();
				                var futureInstTreeOrderMapF = tp.v2();
				                // Next actions of occurrence paths listed in
				                // aggregate.failedPrdOccPathStrList() are filtered out here,
				                // before they are passed to the next level.
				                return Tuple2.of(removeNextActionsOfFailed(futureActionsF,
				                        aggregate.failedPrdOccPathStrList()), futureInstTreeOrderMapF);
			                }))
			        );
			// recurse on the next level on the work stealing pool if there is one
			var futureOfChildrenDetails = newVirtualIdToMBOMRefMapF.thenCombineAsync(nextActionsFuture,
			        (newVirtualIdToMBOMRefMap, nextActionsFutureValue) -> {
				        var futureInstTreeOrderMapF = nextActionsFutureValue.v2();
				        // Tree order maps accumulate across levels, so sorting at a deeper level
				        // can rank paths using the orders recorded at every level above it.
				        var newInstTreeOrderMapF = instTreeOrderMapF.combine(futureInstTreeOrderMapF);
				        var futureActionsF = nextActionsFutureValue.v1();
				        return this.processActionsRec_NoPar(
				                app,
				                futureActionsF,
				                newInstTreeOrderMapF,
				                newVirtualIdToMBOMRefMap,
				                conditions,
				                topRootMfgItemPID_actionComputeInput,
				                createModePrefs,
				                baseLineState);
			        }, workStealingPool.orElseGet(() -> this.defaultExecService))
			        .thenCompose(futureChildDetails -> futureChildDetails);
			// This level's result container is combined first, with the deeper levels' container
			// as the second operand.
			return futureOfChildrenDetails
			        .thenCombine(aggregateActionsFuture,
			                (fOfChild, aggregate) -> aggregate.resultMapContainer().combine(fOfChild))
			        .whenComplete((r, e) -> {
				        if (e == null) {
					        logContext.println(
					                "CorrelationId: %s. Ended processActions".formatted(
					                        app.getCorrelationId()));
				        } else {
					        logContext.println(
					                "CorrelationId: %s. Ended processActions with exception: %s".formatted(
					                        app.getCorrelationId(), e.getMessage()));
				        }
			        });
		} else {
			// Base case of the recursion: an empty action map produces an empty result with no
			// remote call.
			var emptyContainer = ResultMapContainer.empty();
			logContext.println("CorrelationId: %s. Ended processActions".formatted(context.getCorrelationId()));
			return CompletableFuture.completedFuture(emptyContainer);
		}
	}

	public CompletableFuture<ResultMapContainer> processActions(WebServiceContextBase context,
	        Map<String, MfgItemInstantiationInformationDTO> instAct,
	        MapMonoid<String, Double> instTreeOrderMonoid,
	        final MapMonoid<String, String> virtualIdToMBOMRef,
	        final NodeConfigXMLAttributeConditions conditions,
	        final String topRootMfgItemPID_actionComputeInput,
	        final CreateMBOMPrefs createModePrefs,
	        final BaseLineState baseLineState) {
		// Delegates to the recursive processing with the caller's accumulated tree order and
		// virtual-ID maps as the starting state.
		return processActionsRec_NoPar(context, instAct, instTreeOrderMonoid, virtualIdToMBOMRef, conditions,
		        topRootMfgItemPID_actionComputeInput, createModePrefs, baseLineState);
	}

	/**
	 * Entry point that runs the whole creation for a root product and root manufacturing
	 * reference. It reads phantom conditions, expands the root's children, computes root actions,
	 * then processes actions level by level. It returns only the final result map and shuts down a
	 * non-managed work-stealing pool once processing ends.
	 */
	public CompletableFuture<Map<String, Object>> processChildren(WebServiceContextBase context, ProcessChildrenDto input) {
		LogContext logContext = context.getLogContext();
		var correlationID = context.getCorrelationId();
		logContext.println(
		        "CorrelationId: %s. started processChildren".formatted(correlationID));

		WebServiceContext4App app = (WebServiceContext4App) context;
		var rootPrdRefPID = input.rootPrdRefId;
		var rootMfgRefPID = input.rootMfgRefId;
		var mfgItemPrefix = input.mfgItemPrefix;

		var topRootMfgItemPID = input.topRootMfgItemPID;

		// The scope creation string from the input is parsed once here and used for expansion,
		// action computation and processing alike.
		var scopeSelection = CreateMBOMBaseUtils.parseScopeSelection(input.scopeCreation);
		var bOneDelmiaAggregationMode = input.oneDelmiaAggregationMode;

		var xmlPhantomNodeConfig = input.xmlPhantomNodeConfig;
		var engConfigFilter = input.engConfigFilter;

		// This entry point always uses the Make create mode; the input has no field to choose
		// another.
		var createMode = CreateMBOMEnums.CreateMode.Make;

		var createModePrefs = new CreateMBOMPrefs(createMode, scopeSelection, mfgItemPrefix,
		        bOneDelmiaAggregationMode, engConfigFilter);

		var nodesConfigF = readPhantomXML(app, xmlPhantomNodeConfig);
		// The rest of the chain starts on the default executor once the phantom conditions are
		// available.
		var resultMapContainerF = nodesConfigF.thenComposeAsync(nodesConfig -> {
			logContext.println("CorrelationId: %s. in processChildren, read phantomAttributesFrom XML".formatted(correlationID));
			// An empty prefix means the root's children get their occurrence paths without any
			// parent path in front.
			String prdOccPathStr = "";
			final var futureOfChildDetails = getChildren(app, prdOccPathStr, rootPrdRefPID, nodesConfig, scopeSelection, engConfigFilter);
			// The baseline states must already be in the context under "baseLineStateValues", or
			// ctxGetOrThrow fails this stage.
			var baseLineState = (BaseLineState) app.ctxGetOrThrow("baseLineStateValues");
			return futureOfChildDetails.thenCompose(parsedChildrenDetails -> {
				logContext.println(
				        "CorrelationId: %s. in processChildren, fetched children details".formatted(correlationID));
				return this.computeActions(app,
				        parsedChildrenDetails,
				        rootPrdRefPID,
				        rootMfgRefPID,
				        nodesConfig,
				        topRootMfgItemPID,
				        createModePrefs,
				        baseLineState).thenCompose(rootActions -> {
					        var actionsToProcess = rootActions.v1();
					        var parsedInstTreeOrderMap = rootActions.v2();
					        // At the root, no virtual IDs have been mapped to manufacturing
					        // references yet, so processing starts from an empty map.
					        var virtualIdToMBOMRef = MapMonoid.<String, String>empty();
					        return processActions(app, actionsToProcess,
					                parsedInstTreeOrderMap, virtualIdToMBOMRef,
					                nodesConfig, topRootMfgItemPID, createModePrefs,
					                baseLineState).whenCompleteAsync((r, e) -> {
						                var workStealingPool = app.<ExecutorService>ctxGetSafe("workStealingPool");
						                if (workStealingPool.isPresent()) {
							                this.shutdownExecutorService(workStealingPool.orElseThrow());
						                }
					                }, this.defaultExecService);
				        });
			});
		}, this.defaultExecService);

		return resultMapContainerF
		        .thenApply(resultMapContainer -> {
			        return resultMapContainer.resultMap();
		        }).whenComplete((r, e) -> {
			        if (e == null) {
				        logContext.println("CorrelationId: %s. Ended processChildren".formatted(app.getCorrelationId()));
			        } else {
				        logContext.println("CorrelationId: %s. Ended processChildren with exception: %s"
				                .formatted(app.getCorrelationId(), e.getMessage()));
			        }
		        });
	}

	private void shutdownExecutorService(ExecutorService executorService) {
		// A container-managed executor is never shut down here, since its lifecycle belongs to the
		// container. A null or already shut down executor is left alone.
		if (executorService != null && !(executorService instanceof ManagedExecutorService)) {
			if (!executorService.isShutdown())
				executorService.shutdown();
		}
	}

	private URI getNotifMessages4CreateMBOMURI() {
		return UriBuilder.fromUri(this.base.get3DSpaceBaseURI()).path("/resources")
		        .path("dsmfg/private/V0/invoke/delmodeler").path("getNotifMessages4CreateMBOM").build();
	}

	private CompletableFuture<Response> getNotifMessages4CreateMBOMWS(WebServiceContext4App app,
	        ReplyMessageMeta<ReplyTo> meta, List<String> mbomRefIds, List<String> ebomRefIds) {
		var getNotifMessages4CreateMBOMURI = this.getNotifMessages4CreateMBOMURI();
		// Both ID lists are wrapped into one NotifMessagesInput, so they are sent as a single JSON
		// object.
		var inputDto = new NotifMessagesInput(mbomRefIds, ebomRefIds);
		var getNotifMessages4CreateMBOMJson = this.getJsonb().toJson(inputDto);
		var responseFuture = this.helper.httpPOSTAsyncAsPerReplyMeta(app, meta, getNotifMessages4CreateMBOMURI,
		        Service.SPACE, getNotifMessages4CreateMBOMJson);
		return responseFuture;
	}

	public CompletableFuture<Map<String, Map<String, String>>> getNotifMessages4CreateMBOM(
	        WebServiceContextBase context, List<String> mbomRefIds, List<String> ebomRefIds) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext.println(
		        "CorrelationId: %s. started getNotifMessages4CreateMBOM".formatted(context.getCorrelationId()));
		ReplyMessageMeta<ReplyTo> meta = this.helper.createReplyMeta4JMSQueue(app);
		CompletableFuture<String> responseFuture = this.helper.waitForResponseFromJMS(meta,
		        () -> this.getNotifMessages4CreateMBOMWS(app, meta, mbomRefIds, ebomRefIds));
		return responseFuture
		        .thenApply(json -> this.getJsonb().fromJson(json,
		                new HashMap<String, Map<String, String>>() {
		                }.getClass().getGenericSuperclass()))
		        .thenApply(notifMsgs -> (Map<String, Map<String, String>>) notifMsgs)
		        .whenComplete((r, e) -> {
			        if (e == null) {
				        logContext.println("CorrelationId: %s. Ended getNotifMessages4CreateMBOM".formatted(
				                app.getCorrelationId()));
			        } else {
				        logContext.println(
				                "CorrelationId: %s. Ended getNotifMessages4CreateMBOM with exception: %s".formatted(
				                        app.getCorrelationId(), e.getMessage()));
			        }
		        });
	}

	private URI getRefTitlesURI() {
		return UriBuilder.fromUri(this.base.get3DSpaceBaseURI()).path("/resources")
		        .path("dsmfg/private/V0/invoke/delmodeler").path("getRefTitles").build();
	}

	/**
	 * Uses a direct POST of the ID list as a JSON array. Status 200 gives the parsed map, using
	 * the same anonymous-subclass technique for the generic type. Any other status closes the
	 * response and fails the future with an IllegalStateException.
	 */
	public CompletableFuture<Map<String, String>> getRefTitles(WebServiceContextBase context,
	        List<String> refRefIds) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext.println("CorrelationId: %s. Started getRefTitles".formatted(context.getCorrelationId()));
		var getRefTitlesURI = getRefTitlesURI();
		var refTitlesJson = this.getJsonb().toJson(refRefIds);
		var ids = this.helper.createWebServiceRequestIds(app);
		CompletableFuture<Response> responseFuture = this.helper.httpPOSTAsync(app, getRefTitlesURI, Service.SPACE,
		        refTitlesJson, ids);
		return responseFuture.thenApply(resp -> {
			int status = resp.getStatus();
			if (status == Response.Status.OK.getStatusCode()) {
				final String message = resp.readEntity(String.class);
				var refTitles = this.getJsonb().fromJson(message, new HashMap<String, String>() {
				}.getClass().getGenericSuperclass());
				return (Map<String, String>) refTitles;
			} else {
				resp.close();
				throw new IllegalStateException("Server responded with status: %d which is not expected for %s"
				        .formatted(status, getRefTitlesURI));
			}
		}).whenComplete((r, e) -> {
			if (e == null) {
				logContext.println("CorrelationId: %s. Ended getRefTitles".formatted(app.getCorrelationId()));
			} else {
				logContext.println("CorrelationId: %s. Ended getRefTitles with exception: %s".formatted(
				        app.getCorrelationId(), e.getMessage()));
			}
		});
	}

	private URI getBaseLineStateValuesURI() {
		return UriBuilder.fromUri(this.base.get3DSpaceBaseURI()).path("/resources")
		        .path("dsmfg/private/V0/invoke/delmodeler").path("getBaseLineStateValues").build();
	}

	private CompletableFuture<Response> getBaseLineStateValuesWS(WebServiceContext4App app,
	        ReplyMessageMeta<ReplyTo> meta) {
		var getBaseLineStateValuesURI = this.getBaseLineStateValuesURI();
		var responseFuture = this.helper.httpGETAsyncAsPerReplyMeta(app, meta, getBaseLineStateValuesURI,
		        Service.SPACE);
		return responseFuture;
	}

	/**
	 * Fetches the baseline states through a queue reply and converts the DTO into BaseLineState
	 * with fromDTO.
	 */
	public CompletableFuture<BaseLineState> getBaseLineStateValues(WebServiceContextBase context) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext
		        .println("CorrelationId: %s. Started getBaseLineStateValues".formatted(context.getCorrelationId()));
		ReplyMessageMeta<ReplyTo> meta = this.helper.createReplyMeta4JMSQueue(app);
		CompletableFuture<String> responseFuture = this.helper.waitForResponseFromJMS(meta,
		        () -> this.getBaseLineStateValuesWS(app, meta));
		return responseFuture
		        .thenApply(json -> this.getJsonb().fromJson(json, BaseLineStateDTO.class))
		        .thenApply(BaseLineState::fromDTO).whenComplete((r, e) -> {
			        if (e == null) {
				        logContext.println(
				                "CorrelationId: %s. Ended getBaseLineStateValues".formatted(app.getCorrelationId()));
			        } else {
				        logContext.println(
				                "CorrelationId: %s. Ended getBaseLineStateValues with exception: %s".formatted(
				                        app.getCorrelationId(), e.getMessage()));
			        }
		        });
	}

	private URI getDMServerPreferencesURI() {
		return UriBuilder.fromUri(this.base.get3DSpaceBaseURI()).path("/resources")
		        .path("dsmfg/private/V0/invoke/delmodeler").path("getDMServerPreferences").build();
	}

	private CompletableFuture<Response> getDMServerPreferencesWS(WebServiceContext4App app,
	        ReplyMessageMeta<ReplyTo> meta) {
		var getDMServerPreferencesURI = this.getDMServerPreferencesURI();
		var responseFuture = this.helper.httpGETAsyncAsPerReplyMeta(app, meta, getDMServerPreferencesURI,
		        Service.SPACE);
		return responseFuture;
	}

	/**
	 * Fetches the manufacturing preferences through a queue reply and converts the DTO into
	 * DgtMfgPreferences with fromDTO.
	 */
	public CompletableFuture<DgtMfgPreferences> getDMServerPreferences(WebServiceContextBase context) {
		WebServiceContext4App app = (WebServiceContext4App) context;
		LogContext logContext = context.getLogContext();
		logContext
		        .println("CorrelationId: %s. Started getDMServerPreferences".formatted(context.getCorrelationId()));
		ReplyMessageMeta<ReplyTo> meta = this.helper.createReplyMeta4JMSQueue(app);
		CompletableFuture<String> responseFuture = this.helper.waitForResponseFromJMS(meta,
		        () -> this.getDMServerPreferencesWS(app, meta));
		return responseFuture
		        .thenApply(json -> this.getJsonb().fromJson(json, DgtMfgPreferencesDTO.class))
		        .thenApply(DgtMfgPreferences::fromDTO).whenComplete((r, e) -> {
			        if (e == null) {
				        logContext.println(
				                "CorrelationId: %s. Ended getDMServerPreferences".formatted(app.getCorrelationId()));
			        } else {
				        logContext.println(
				                "CorrelationId: %s. Ended getDMServerPreferences with exception: %s".formatted(
				                        app.getCorrelationId(), e.getMessage()));
			        }
		        });
	}

	/**
	 * Both branches of the ambiguity handling return this record, which lets Optional.map and
	 * orElseGet produce the same type; it pairs the proposal with its explanatory log text.
	 */
	public record ProposalComputeInfoWithLog(ProposalComputeInfo.ProposalComputeInfoBase proposalComputeInfo,
	        String logMessage) {}
}
