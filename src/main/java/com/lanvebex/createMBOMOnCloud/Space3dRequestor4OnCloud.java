/*
 * Builds the requests for a remote manufacturing service and chains their asynchronous results
 * into a multi-level MBOM creation run. Each remote operation has three parts: a URL helper built
 * on get3DSpaceBaseURI, a method ending in 202 that posts or gets with proxy ticket, tenant and
 * reply-metadata headers, and a wrapper that hands that method to Client202WebHookBuilder. The
 * wrapper registers the call in the shared pendingFutures map and decodes the later reply into a
 * DTO or generic map. processChildren starts the run: it reads the phantom XML, expands the root,
 * computes default proposals and refines them with openness. It then derives instantiation
 * actions, and processActions recurses one level at a time through reference creation, instance
 * and link creation, and expansion of the next parents.
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.createMBOMOnCloud.proposals.CreateActionProposal;
import com.lanvebex.createMBOMOnCloud.proposals.ProposalComputeInfo;
import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.IJacksonService;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.RestClientHelper;
import com.lanvebex.restWebServicesBase.ShortAttribute;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.dto.BaseLineStateDTO;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.dto.ServerPreferencesDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionProposalsDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionsOpennessComputeInput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ChildrenOccurencesDetails;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateInstancesAndLinksFromActionsInput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateInstancesAndLinksFromActionsOutput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateReferencesFromActionsInput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateReferencesFromActionsOutput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessTypeBelonging;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;
import com.lanvebex.restWebServicesBase.mbomHelpers.AmbigResolverWithBaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMPrefs;
import com.lanvebex.restWebServicesBase.mbomHelpers.EbomMbomInfo;
import com.lanvebex.restWebServicesBase.monoids.ChildrenDetails;
import com.lanvebex.restWebServicesBase.monoids.ResultMapContainer;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.space3dRequestor.ISpace3dRequestor;
import com.lanvebex.restWebServicesBase.space3dRequestor.Space3dRequestorBase;
import com.lanvebex.restWebServicesBase.utils.CreateMBOMBaseUtils;
import com.lanvebex.restWebServicesBase.utils.DeclarativeXMLBase;
import com.lanvebex.restWebServicesBase.utils.DeclarativeXmlPhantomCfg;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * <p> Implementation of {@link ISpace3dRequestor} based on support of service's of 3D-Space suitable for Cloud deployment.
 * It relies on the MFN for the call back mechanism</p>
 * <p> This inturn uses {@link Client202WebHookBuilder} which has been designed to support the dynamic
 * replyque mechanism through which the service's of 3D-Space which work in Async mode provide their result.</p>
 */
public class Space3dRequestor4OnCloud implements ISpace3dRequestor {
	private static final String MFN_QUEUE = "MFNQueue";
	/**
	 * Passed to every Client202WebHookBuilder created in this class; no method here queries it
	 * directly.
	 */
	private final DataSource dataSource;
	/**
	 * Supplies the HTTP client, the JSON-B and Jackson mappers, both base URIs, the service URL
	 * registry and the managed executor; every remote call in this class goes through it.
	 */
	private final Space3dRequestorBase base;
	/**
	 * The constructor's caller supplies this map rather than the class creating it, so every
	 * instance given the same map registers its outstanding calls in one place. Each webhook
	 * builder receives it through updatingPendingFuturesMap before the result is decoded.
	 */
	private final ConcurrentMap<String, CompletableFuture<Long>> pendingFutures;
	
	/**
	 * Stores the data source and pending map as given and wraps the five service-related arguments
	 * into one Space3dRequestorBase that all later calls read from.
	 */
	public Space3dRequestor4OnCloud(ExecutorService managedExecService, IJsonbService jsonbSrv, IJacksonService jacksonSrv,
			IRestfulClientService resClientSrv, ServiceURLRegistry serviceURLRegistry, DataSource dataSource,
			ConcurrentMap<String, CompletableFuture<Long>> pendingFutures) {
		this.base = new Space3dRequestorBase(managedExecService, jsonbSrv, jacksonSrv, resClientSrv, serviceURLRegistry);
		this.dataSource = dataSource;
		this.pendingFutures = pendingFutures;
	}
	
	private String getResultReceiverURL() {
		// Callback address given to every webhook builder: the MFN base URI plus
		// /resources/dsmfg/private/V0/proto/resultReceiver. Unlike the operation URLs below it has
		// no invoke segment and is built on getMFNBaseURI rather than get3DSpaceBaseURI.
		return UriBuilder.fromUri(base.getMFNBaseURI()).path("/resources").path("dsmfg/private/V0/proto").path("resultReceiver").build().toString();
	}
	
	private String getTenant() {
		// Read from the registry on every call, not cached; it is appended to target URLs together
		// with a proxy ticket.
		return this.base.getServiceURLRegistry().getTenant();
	}
	
	/* Related to checkAndCreateScopeILLinks */
	
	private String getCheckAndCreateScopeILLinksURL() {
		// Each operation URL in this class has this shape: base URI, /resources,
		// dsmfg/private/V0/invoke/proto, then the operation name, with UriBuilder joining the
		// segments by single slashes.
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("checkAndCreateScopeILLinks").build().toString();
	}

	/**
	 * The JSON-B string becomes the POST body unchanged; no extra envelope is added.
	 */
	private String createPayload4CreateLinks(SLILCreationDetails slilCrDetails) {
		final var jsonb = this.base.getJsonb();
		return jsonb.toJson(slilCrDetails);
	}
	
	/**
	 * Sends only the request half of the exchange. The Response returned is the immediate reply to
	 * the POST, while the result itself is delivered later according to the reply metadata placed
	 * in the headers, which the webhook builder waits for.
	 */
	private CompletableFuture<Response> checkAndCreateScopeILLinksForTopNode202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, SLILCreationDetails slilCrDetails) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getCheckAndCreateScopeILLinksURL();
		// When a proxy ticket can be obtained for this URL, the ticket and tenant are appended to
		// it; otherwise the bare URL is used, so a missing ticket does not stop the request from
		// being sent.
		final String actualURL = RestClientHelper.getProxyTicket(httpReq, url).map(pt -> RestClientHelper.appendProxyTicketAndTenant(url, pt, getTenant())).orElse(url);
		final String json = createPayload4CreateLinks(slilCrDetails);
		// The headers are derived from the incoming servlet request and carry the reply metadata,
		// telling the remote side where to deliver its result.
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		// rx() gives a CompletionStage, converted so callers can chain it like the other futures
		// in this class.
		return this.base.getClient().target(actualURL).request(MediaType.APPLICATION_JSON).headers(theHeaders).rx().post(Entity.json(json)).toCompletableFuture();
	}

	@Override
	public CompletableFuture<Map<String, Object>> checkAndCreateScopeILLinksForTopNode(WebServiceContextBase hCtxt, SLILCreationDetails slilCrDetails) {
		// The context is cast to WebServiceContext4App while building, so a caller passing another
		// WebServiceContextBase subtype gets a ClassCastException before any request is sent. The
		// builder passes the reply metadata into the lambda, and the reply is decoded as a generic
		// map.
		return Client202WebHookBuilder.create((WebServiceContext4App)hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((replyToQue) -> this.checkAndCreateScopeILLinksForTopNode202((WebServiceContext4App)hCtxt, replyToQue, slilCrDetails))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toMap();	
	}

	@Override
	public CompletableFuture<NodeConfigXMLAttributeConditions> readPhantomXML(DeclarativeXMLBase phantomProcessor) {
		// Pure delegation: the phantom configuration processor reads its own XML asynchronously
		// and no remote call is made here.
		return phantomProcessor.getNodeAttributeConditionsAsync();
	}
	
	/* Related to getChildren */

	private String getExpandTillNonPhantomChild202URL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("expandTillNonPhantomChild202").build().toString();
	}
	
	private String getExpandTillNonPhantomWithBackCallURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("expandTillNonPhantomWithBackCall").build()
		.toString();
	}

	private String createExpandTillNonPhantomPayload(String prdRefId, String cfgFilter, NodeConfigXMLAttributeConditions phantomAttributesFromXML) {
		// Exists only as a JSON-B serialisation shape: public fields and a public no-argument
		// constructor let JSON-B write them as the properties prdRefId, cfgFilter and
		// phantomAttributesFromXML.
		class ExpandReqDetails {
			public String prdRefId;
			public String cfgFilter;
			public NodeConfigXMLAttributeConditions phantomAttributesFromXML;

			public ExpandReqDetails() {}
		}
		final var theDetails = new ExpandReqDetails();
		theDetails.prdRefId = prdRefId;
		theDetails.cfgFilter = cfgFilter;
		theDetails.phantomAttributesFromXML = phantomAttributesFromXML;
		final var jsonb = this.base.getJsonb();
		return jsonb.toJson(theDetails);
	}
	
	/**
	 * Sends the same payload and headers to one of two endpoints, depending on how the result is
	 * to be delivered.
	 */
	private CompletableFuture<Response> expandTillNonPhantomChild202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, String prdRefId, NodeConfigXMLAttributeConditions phantomAttributesFromXML, String cfgFilter) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		// A queue reply uses expandTillNonPhantomChild202; any other reply kind uses
		// expandTillNonPhantomWithBackCall.
		final String url = replyMsgMeta.isReplyToQueue()
				? getExpandTillNonPhantomChild202URL() : getExpandTillNonPhantomWithBackCallURL();
			
		final String actualURL = RestClientHelper.getProxyTicket(httpReq, url).map(pt -> RestClientHelper.appendProxyTicketAndTenant(url, pt, getTenant()))
				.orElse(url);
		final String json = createExpandTillNonPhantomPayload(prdRefId, cfgFilter, phantomAttributesFromXML);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);

		return this.base.getClient().target(actualURL).request(MediaType.APPLICATION_JSON).headers(theHeaders).rx().post(Entity.json(json))
		.toCompletableFuture();
	}

	private CompletableFuture<ChildrenOccurencesDetails> expandTillNonPhantomChild(WebServiceContext4App hCtxt, String prdRefId, NodeConfigXMLAttributeConditions phantomAttributesFromXML, String cfgFilter) {
			// Registers the expansion in the pending map and decodes the eventual reply into
			// ChildrenOccurencesDetails.
			return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
			.webservice((replyToQue) -> this.expandTillNonPhantomChild202(hCtxt, replyToQue, prdRefId, phantomAttributesFromXML, cfgFilter))
			.updatingPendingFuturesMap(this.pendingFutures)
			.toDto(ChildrenOccurencesDetails.class);
	}
	
	@Override
	public CompletableFuture<ChildrenDetails> getChildren(WebServiceContextBase hCtxt, String prdOccPathPrefix, String prdRefId, NodeConfigXMLAttributeConditions phantomAttributesFromXML, CreateMBOMEnums.ScopeCreation scopeCreation,  String cfgFilter) {
		// After the remote expansion, CreateMBOMBaseUtils prepends the occurrence path prefix when
		// scopeCreation makes it necessary, and the result is wrapped as ChildrenDetails.
		// processChildren passes an empty prefix for the root, while computeNextActions passes
		// each parent's EBOM occurrence path.
		return expandTillNonPhantomChild((WebServiceContext4App)hCtxt, prdRefId, phantomAttributesFromXML, cfgFilter)
		.thenApply(theDetails -> CreateMBOMBaseUtils.prependOccPathPrefixIfRequired(prdOccPathPrefix, theDetails, scopeCreation))
		.thenApply(ChildrenDetails::from);
	}

	// Declarative calls

	/* Related to createRefs */

	private String getCreateRefsFromActionsURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("createReferencesFromActions").build().toString();
	}
	
	/**
	 * Posts the whole instantiation map in one batch; the reply decoded by the wrapper below
	 * carries the created references, the children map and the occurrence-to-reference map that
	 * processActions uses next.
	 */
	private CompletableFuture<Response> createReferencesFromActions202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, CreateReferencesFromActionsInput createRefFromActionsDetails) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getCreateRefsFromActionsURL();
		final String actualURL = RestClientHelper.getProxyTicket(httpReq, url).map(pt -> RestClientHelper.appendProxyTicketAndTenant(url, pt, getTenant())).orElse(url);
		final String json = this.base.getJsonb().toJson(createRefFromActionsDetails);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		return this.base.getClient().target(actualURL).request(MediaType.APPLICATION_JSON).headers(theHeaders).rx().post(Entity.json(json))
		.toCompletableFuture();
	}
	
	/**
	 * The decoded CreateReferencesFromActionsOutput is the future that both later steps in
	 * processActions wait on.
	 */
	private CompletableFuture<CreateReferencesFromActionsOutput> createReferencesFromActions(WebServiceContext4App hCtxt, CreateReferencesFromActionsInput createRefFromActionsDetails) {
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((replyToQue) -> this.createReferencesFromActions202(hCtxt, replyToQue, createRefFromActionsDetails))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toDto(CreateReferencesFromActionsOutput.class);
	}
	
	@Override
	public CompletableFuture<CreateReferencesFromActionsOutput> createRefs(WebServiceContextBase hCtxt, Map<String, MfgItemInstantiationInformationDTO> instantiationActions, String mfgItemPrefix) {
		final WebServiceContext4App hCtxt4App = (WebServiceContext4App)hCtxt;
		// One mfgItemPrefix applies to every action in this batch.
		final var createRefDetails = new CreateReferencesFromActionsInput(instantiationActions, mfgItemPrefix);
		// The debug output prints the thread id, the occurrence keys and each key with its Action
		// to standard output; it walks the whole map, so its cost grows with the number of
		// actions.
		System.out.println("DH Thread: " + Thread.currentThread().getId() + " started createRefs for prdOccs: " + instantiationActions.keySet());
		System.out.println("-------------------------------------------");
		System.out.println("DH Thread: instantiationActions: " +  instantiationActions.entrySet().stream().map(e->e.getKey()+" -> "+e.getValue().Action).collect(Collectors.joining(System.lineSeparator())));
		System.out.println("-------------------------------------------");
		return createReferencesFromActions(hCtxt4App, createRefDetails);
	}

	/* Related to createInstsAndLinks */

	private String getCreateInstsAndLinksFromActionsURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("createImplementingMfgItemsAndLinks").build().toString();
	}
	
	/**
	 * Same request pattern as reference creation, but the reply lists failed occurrence paths and
	 * a result map, which processActions uses to prune next actions and to build its result.
	 */
	private CompletableFuture<Response> createInstancesAndLinksFromActions202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, CreateInstancesAndLinksFromActionsInput createInstsAndLinksFromActionsDetails) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getCreateInstsAndLinksFromActionsURL();
		final String actualURL = RestClientHelper.getProxyTicket(httpReq, url).map(pt -> RestClientHelper.appendProxyTicketAndTenant(url, pt, getTenant())).orElse(url);
		final String json = this.base.getJsonb().toJson(createInstsAndLinksFromActionsDetails);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		return this.base.getClient().target(actualURL).request(MediaType.APPLICATION_JSON).headers(theHeaders).rx().post(Entity.json(json))
		.toCompletableFuture();
	}
	
	private CompletableFuture<CreateInstancesAndLinksFromActionsOutput> createInstancesAndLinksFromActions(WebServiceContext4App hCtxt, CreateInstancesAndLinksFromActionsInput createInstsAndLinksFromActionsDetails) {
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((replyToQue) -> this.createInstancesAndLinksFromActions202(hCtxt, replyToQue, createInstsAndLinksFromActionsDetails))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toDto(CreateInstancesAndLinksFromActionsOutput.class);
	}
	
	@Override
	public CompletableFuture<CreateInstancesAndLinksFromActionsOutput> createInstsAndLinks(WebServiceContextBase hCtxt, Map<String, MfgItemInstantiationInformationDTO> instantiationActions, boolean onlyRefLinksInDelmiaMode, String mfgItemPrefix) {
		final WebServiceContext4App hCtxt4App = (WebServiceContext4App)hCtxt;
		// onlyRefLinksInDelmiaMode is forwarded unchanged; processActions fills it from
		// creationPrefs.bOneDelmiaAggregationMode().
		final var createInstsDetails = new CreateInstancesAndLinksFromActionsInput(instantiationActions, onlyRefLinksInDelmiaMode, mfgItemPrefix);
		System.out.println("DH Thread: " + Thread.currentThread().getId() + " started createInstAndLinks for prdOccs: " + instantiationActions.keySet());
		System.out.println("-------------------------------------------");
		System.out.println("DH Thread: instantiationActions: " +  instantiationActions.entrySet().stream().map(e->e.getKey()+" -> "+e.getValue().Action).collect(Collectors.joining(System.lineSeparator())));
		System.out.println("-------------------------------------------");		
		return createInstancesAndLinksFromActions(hCtxt4App, createInstsDetails);
	}

	/* Related to getScopedMfgPIDs */

	private String getScopedMfgPIDsURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("getScopedMfgPIDs").build().toString();
	}
	
	private CompletableFuture<Response> getScopedMfgPIDs202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, List<String> toBeProductPIDs) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getScopedMfgPIDsURL();
		// Unlike the JSON-B endpoints, the list-style calls go through ServiceExecutioner with the
		// Jackson mapper. The ticket is null when none can be obtained and is passed on with the
		// tenant, so that helper builds the final URL.
		final String proxyTicket = RestClientHelper.getProxyTicket(httpReq, url).orElse(null);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		// The PID list is added as items and sent with the reply-metadata headers; invoke returns
		// the immediate Response future.
		return new ServiceExecutioner<>(url, this.base.getJacksonObjectMapper(), this.base.getClient())
				.withTicketAndTenant(proxyTicket, getTenant()).addItems(toBeProductPIDs).havingHeaders(theHeaders).invoke();
	}

	private CompletableFuture<Map<String, List<String>>> getScopedMfgPIDs(WebServiceContext4App hCtxt, List<String> toBeProductPIDs) {
		// The reply maps each product reference PID to its list of scoped manufacturing PIDs.
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((rplyQue) -> this.getScopedMfgPIDs202(hCtxt, rplyQue, toBeProductPIDs))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toType(new HashMap<String, List<String>>() {}.getClass().getGenericSuperclass());
	}
	
	private CompletableFuture<Map<String, List<String>>> getScopedMfgPIDs(WebServiceContext4App hCtxt, ChildrenDetails childrenDetails) {
		// The map's values are the product reference IDs of the children.
		final Collection<String> prdRefIds = childrenDetails.instRefIdMap().values();
		// Several instances can share one reference, so duplicates are removed before the request;
		// for example values [r1, r1, r2] send [r1, r2].
		final List<String> arrayList = prdRefIds.stream().distinct().collect(Collectors.toCollection(ArrayList<String>::new));
		return getScopedMfgPIDs(hCtxt, arrayList);
	}

	/* Related to getBaseLineState */
	
	private String getBaseLineStateValuesURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("getBaseLineStateValues").build().toString();
	}
	
	private CompletableFuture<Response> getBaseLineStateValues202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getBaseLineStateValuesURL();
		final String actualURL = RestClientHelper.getProxyTicket(httpReq, url).map(pt -> RestClientHelper.appendProxyTicketAndTenant(url, pt, getTenant())).orElse(url);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		// A GET with no body and no declared media type; only the headers carry the reply
		// metadata.
		return this.base.getClient().target(actualURL).request().headers(theHeaders).rx().get().toCompletableFuture();
	}
	
	private CompletableFuture<BaseLineStateDTO> getBaseLineStateValues(WebServiceContext4App hCtxt) {
		// The decoded BaseLineStateDTO is turned into a BaseLineState in computeActions before it
		// reaches the default-proposal step.
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((rplyQue) -> this.getBaseLineStateValues202(hCtxt, rplyQue))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toDto(BaseLineStateDTO.class);
	}

	/* Related to getEssentialRefAttributesByADK */

	private String getEssentialRefAttributesByADKURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("getEssentialRefAttributesByADK").build().toString();
	}
	
	/**
	 * Requests the attributes that ambiguity resolution and title building need, for a list of
	 * reference PIDs.
	 */
	private CompletableFuture<Response> getEssentialRefAttributesByADK202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, List<String> refPIDList) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getEssentialRefAttributesByADKURL();
		final String proxyTicket = RestClientHelper.getProxyTicket(httpReq, url).orElse(null);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		return new ServiceExecutioner<>(url, this.base.getJacksonObjectMapper(), this.base.getClient())
				.withTicketAndTenant(proxyTicket, getTenant()).addItems(refPIDList).havingHeaders(theHeaders).invoke();
	}

	private CompletableFuture<Map<String, Map<ShortAttribute, String>>> getEssentialRefAttributesByADK(WebServiceContext4App hCtxt, List<String> refPIDList) {
		// The reply arrives with plain string attribute names. Each inner key is turned into a
		// ShortAttribute with ShortAttribute.ofName and copied into a fresh HashMap, and
		// JavaUtils::mergeTakeReplacement settles any key collision in both the inner and the
		// outer collector. getRefTitleWithRevision and the ambiguity resolver then look attributes
		// up by ShortAttribute.
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((rplyQue) -> this.getEssentialRefAttributesByADK202(hCtxt, rplyQue, refPIDList))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toType(new HashMap<String, Map<String, String>>() {}.getClass().getGenericSuperclass())
				.thenApply(map -> map.entrySet().stream()
						.map(e ->Map.entry(e.getKey(),e.getValue().entrySet().stream()
								.collect(Collectors.toMap(en -> ShortAttribute.ofName(en.getKey()),
										Map.Entry::getValue, JavaUtils::mergeTakeReplacement, HashMap::new))))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
								JavaUtils::mergeTakeReplacement, HashMap::new)));
	}

	/* Related to getRefIDFromInstPIDs */

	private String getRefIDFromPIDsURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("getRefIDFromPIDs").build().toString();
	}
	
	/**
	 * Resolves instance PIDs to reference PIDs; the default-proposal step and both is-leaf
	 * variants depend on this mapping.
	 */
	private CompletableFuture<Response> getRefIDFromInstPIDs202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, List<String> instProductPIDs) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getRefIDFromPIDsURL();
		final String proxyTicket = RestClientHelper.getProxyTicket(httpReq, url).orElse(null);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		return new ServiceExecutioner<>(url, this.base.getJacksonObjectMapper(), this.base.getClient()).withTicketAndTenant(proxyTicket, getTenant()).addItems(instProductPIDs).havingHeaders(theHeaders).invoke();
	}

	/**
	 * The reply maps each instance PID to one reference ID, so many instances can point to the
	 * same reference.
	 */
	private CompletableFuture<Map<String, String>> getRefIDFromInstPIDs(WebServiceContext4App hCtxt, List<String> instProductPIDs) {
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((rplyQue) -> this.getRefIDFromInstPIDs202(hCtxt, rplyQue, instProductPIDs))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toType(new HashMap<String, String>() {}.getClass().getGenericSuperclass());
	}

	/* Related to getChildInstPIDs */

	private String getChildInstPIDsURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("getChildInstPIDs").build().toString();
	}
	
	private String createChildInstPIDsPayload(List<String> prdInstIds) {
		// Sent as a bare JSON array in the POST body, unlike the ServiceExecutioner calls that add
		// items one by one.
		return this.base.getJsonb().toJson(prdInstIds);
	}
	
	private CompletableFuture<Response> getChildInstPIDs202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, List<String> instProductPIDs) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getChildInstPIDsURL();
		final String actualURL = RestClientHelper.getProxyTicket(httpReq, url).map(pt -> RestClientHelper.appendProxyTicketAndTenant(url, pt, getTenant())).orElse(url);
		final String json = createChildInstPIDsPayload(instProductPIDs);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		return this.base.getClient().target(actualURL).request(MediaType.APPLICATION_JSON).headers(theHeaders).rx().post(Entity.json(json))
		.toCompletableFuture();
	}

	/**
	 * The reply maps each reference ID to its child instance PIDs; getDefaultProposals attaches
	 * these lists to the proposals.
	 */
	private CompletableFuture<Map<String, List<String>>> getChildInstPIDs(WebServiceContext4App hCtxt, List<String> instProductPIDs) {
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((rplyQue) -> this.getChildInstPIDs202(hCtxt, rplyQue, instProductPIDs))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toType(new HashMap<String, List<String>>() {}.getClass().getGenericSuperclass());
	}

	/* Related to getRefAttributes */

	private String getRefAttributesURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("getRefAttributes").build().toString();
	}

	private CompletableFuture<Response> getRefAttributes202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, List<String> refProductPIDs) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getRefAttributesURL();
		final String proxyTicket = RestClientHelper.getProxyTicket(httpReq, url).orElse(null);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		return new ServiceExecutioner<>(url, this.base.getJacksonObjectMapper(), this.base.getClient())
				.withTicketAndTenant(proxyTicket, getTenant()).addItems(refProductPIDs).havingHeaders(theHeaders).invoke();
	}

	/**
	 * The reply maps each reference ID to an untyped attribute map that is attached unchanged to
	 * the proposal prerequisites.
	 */
	private CompletableFuture<Map<String, Map<String, Object>>> getRefAttributes(WebServiceContext4App hCtxt, List<String> refProductPIDs) {
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((rplyQue) -> this.getRefAttributes202(hCtxt, rplyQue, refProductPIDs))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toType(new HashMap<String, Map<String, Object>>() {}.getClass().getGenericSuperclass());
	}

	/* Related to getEngMadeFrom */

	private String getEngMadeFromURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("getEngMadeFrom").build().toString();
	}
	
	private CompletableFuture<Response> getEngMadeFrom202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, List<String> refProductPIDs) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getEngMadeFromURL();
		final String actualURL = RestClientHelper.getProxyTicket(httpReq, url).map(pt -> RestClientHelper.appendProxyTicketAndTenant(url, pt, getTenant())).orElse(url);

		final String json = this.base.getJsonb().toJson(refProductPIDs);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		return this.base.getClient().target(actualURL).request(MediaType.APPLICATION_JSON).headers(theHeaders).rx().post(Entity.json(json))
		.toCompletableFuture();
	}

	/**
	 * The reply maps a reference PID to a list of made-from entries, each a string map; a
	 * reference without an entry later yields null made-from configurations.
	 */
	private CompletableFuture<Map<String, List<Map<String, String>>>> getEngMadeFrom(WebServiceContext4App hCtxt, List<String> refProductPIDs) {
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((rplyQue) -> this.getEngMadeFrom202(hCtxt, rplyQue, refProductPIDs))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toType(new HashMap<String, List<Map<String, String>>>() {}.getClass().getGenericSuperclass());
	}	

	/* Related to getDMServerPreferences */

	private String getDMServerPreferencesURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("getDMServerPreferences").build().toString();
	}
	
	private CompletableFuture<Response> getDMServerPreferences202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getDMServerPreferencesURL();
		final String actualURL = RestClientHelper.getProxyTicket(httpReq, url).map(pt -> RestClientHelper.appendProxyTicketAndTenant(url, pt, getTenant())).orElse(url);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		// A GET with no body; the preferences are needed before the deformable-product lookup can
		// be built.
		return this.base.getClient().target(actualURL).request().headers(theHeaders).rx().get().toCompletableFuture();
	}
	
	/**
	 * The decoded ServerPreferencesDTO is passed on to DeformableProductMFN in the second stage of
	 * liftEmptyProposalPreReqsToCreate.
	 */
	private CompletableFuture<ServerPreferencesDTO> getDMServerPreferences(WebServiceContext4App hCtxt) {
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((rplyQue) -> this.getDMServerPreferences202(hCtxt, rplyQue))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toDto(ServerPreferencesDTO.class);
	}

	/* Related to getIsLeafFromRefPIDs */

	private String getIsLeafFromRefPIDsURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("isLeafFromRefPIDs").build().toString();
	}
	
	private CompletableFuture<Response> getIsLeafFromRefPIDs202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, List<String> refProductPIDs) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getIsLeafFromRefPIDsURL();
		final String proxyTicket = RestClientHelper.getProxyTicket(httpReq, url).orElse(null);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		return new ServiceExecutioner<>(url, this.base.getJacksonObjectMapper(), this.base.getClient())
				.withTicketAndTenant(proxyTicket, getTenant()).addItems(refProductPIDs).havingHeaders(theHeaders).invoke();
	}

	/**
	 * The reply maps reference PIDs to leaf flags; getInstPIDsToIsLeaf spreads them back onto
	 * instance PIDs.
	 */
	private CompletableFuture<Map<String, Boolean>> getIsLeafFromRefPIDs(WebServiceContext4App hCtxt, List<String> refProductPIDs) {
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((rplyQue) -> this.getIsLeafFromRefPIDs202(hCtxt, rplyQue, refProductPIDs))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toType(new HashMap<String, Boolean>() {}.getClass().getGenericSuperclass());
	}
	
	// Local helpers 

	private CompletableFuture<Map<String, ProposalComputeInfo.ProposalComputeInfoBase>> liftEmptyProposalPreReqsToCreate(WebServiceContext4App hCtxt, Map<String, ProposalComputeInfo.EmptyProposalComputeInfo> toBeCreatedProposalPreReqs, CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeCreation) {
		// Distinct instance PIDs of all entries; several occurrences can share an instance, and
		// each instance is requested once.
		final ArrayList<String> prdInstList = toBeCreatedProposalPreReqs.values().stream().map(ProposalComputeInfo.EmptyProposalComputeInfo::getPrdInstPID).distinct().collect(Collectors.toCollection(ArrayList<String>::new));
		// The union of every entry's possible creation types, so a single getMfgTypeBelonging call
		// covers whichever type getCreationType later picks.
		final List<String> arrayList5 = toBeCreatedProposalPreReqs.values().stream().flatMap(epcInfo -> epcInfo.getPossibleCreationTypeSet().stream()).distinct().collect(Collectors.toCollection(ArrayList<String>::new));
		final CompletableFuture<Map<String, ProcessTypeBelonging>> cf5 = getMfgTypeBelonging(hCtxt, arrayList5);
		final CompletableFuture<Map<String, String>> cf3 = getRefIDFromInstPIDs(hCtxt, prdInstList);
		final CompletableFuture<ServerPreferencesDTO> cf4 = getDMServerPreferences(hCtxt);
		// First stage: type belonging, reference IDs and server preferences run concurrently.
		// allOf only signals completion, so the join calls inside cannot block.
		return CompletableFuture.allOf(cf4, cf3, cf5).thenCompose((t) -> {
			final ServerPreferencesDTO serverPrefDTO = cf4.join(); 
			final Map<String, String> prdInsPIDToRefIdMap = cf3.join();
			final Map<String, ProcessTypeBelonging> mf5Map = cf5.join();		
	
			// Second stage depends on the first. The is-leaf lookup reuses the
			// instance-to-reference map already fetched instead of asking again. The made-from and
			// deformable lookups need the reference IDs, and the deformable lookup also needs the
			// server preferences.
			final CompletableFuture<Map<String, Boolean>> cf0 = getInstPIDsToIsLeaf(hCtxt, prdInstList, prdInsPIDToRefIdMap);
			final List<String> prdRefIdList = prdInsPIDToRefIdMap.values().stream().distinct().collect(Collectors.toCollection(ArrayList<String>::new));
			final CompletableFuture<Map<String, List<Map<String, String>>>> cf1 = getEngMadeFrom(hCtxt, prdRefIdList);
			// The reference IDs are passed as a LinkedHashSet, which keeps their order while
			// dropping duplicates.
			final var cf6 = new DeformableProductMFN(hCtxt, this.base.getServiceURLRegistry(), serverPrefDTO, this.base.getRestfulClientService(), this.base.getJsonbService()).getDeformableProductForGivenProduct(new LinkedHashSet<String>(prdRefIdList));
			
			return CompletableFuture.allOf(cf0, cf1, cf6).thenApply((t1) -> {
				final Map<String, Boolean> instPIDsToIsLeafMap = cf0.join();
				final Map<String, List<Map<String, String>>> prdPIDToEngMadeFromMap = cf1.join();
				final var prdRefIDToDeformableMap = cf6.join();
				
				final Map<String, ProposalComputeInfo.ProposalComputeInfoBase> prdOccToSuitableCreationMap = new HashMap<>();
				
				for(final Map.Entry<String, ProposalComputeInfo.EmptyProposalComputeInfo> entry : toBeCreatedProposalPreReqs.entrySet()) {
					final String prdOccPath = entry.getKey();
					final ProposalComputeInfo.EmptyProposalComputeInfo preReqs = entry.getValue();
		
					// Every instance must have a leaf answer. A missing one throws
					// RuntimeException inside thenApply and completes the returned future
					// exceptionally. Made-from and deformable entries are optional and become null
					// when absent.
					final boolean prdIsLeaf = JavaUtils.getFromMap(preReqs.prdInstPID, instPIDsToIsLeafMap).orElseThrow(RuntimeException::new);
					final List<Map<String, String>> engConfigsUsed = JavaUtils.getFromMap(preReqs.prdRefPID, prdPIDToEngMadeFromMap).orElse(null);	
					final var prdpdfDerivedProduct = JavaUtils.getFromMap(preReqs.prdRefPID, prdRefIDToDeformableMap).orElse(null);
					
					// The decisions depend on one another in this order: the creation type comes
					// from mode, leaf flag, made-from configurations and deformable product. That
					// type selects the process option, the option with scopeCreation decides scope
					// creation, and that decision with the leaf flag selects the virtual ID.
					final String creationType = preReqs.getCreationType(createMode, prdIsLeaf, engConfigsUsed, prdpdfDerivedProduct);
					
					// A chosen type absent from mf5Map throws here and fails the whole future.
					final ProcessTypeBelonging processOption = JavaUtils.getFromMap(creationType, mf5Map).orElseThrow(RuntimeException::new);				

					// The scope decision needs the process option looked up just above, so it
					// cannot run before the type has been chosen.
					final boolean needToCreateScope = preReqs.needToCreateScope(createMode, scopeCreation, prdIsLeaf, processOption);

					final boolean isPrdLeaf = preReqs.isPrdLeaf(createMode, prdIsLeaf);
					final var creationMfgID = preReqs.getCreationMfgVirtualID(needToCreateScope, isPrdLeaf);
					
					// Build the proposal based on the pre-requisite
					final var creationProposal = new ProposalComputeInfo.CreateProposalComputeInfo(preReqs.prdOccPath, creationType, creationMfgID, engConfigsUsed, prdpdfDerivedProduct, preReqs.targetProcessPID, preReqs.targetMfgItemVirtualID);
					// Keyed by occurrence path, so each input entry yields exactly one create
					// proposal.
					prdOccToSuitableCreationMap.put(prdOccPath, creationProposal);
				}
				
				return prdOccToSuitableCreationMap;
				
			});
		});
	}
	
	private Map<String, String> getRefTitleWithRevision(List<String> scopedMfgPIDs, Map<String, Map<ShortAttribute, String>> detailedAttributes) {
		return scopedMfgPIDs.stream().map(refID -> {
			// JavaUtils.map2 combines the two Optional lookups with a + " " + b, so a name Bracket
			// with revision B gives "Bracket B". When no value results, orElseThrow raises a
			// RuntimeException naming the reference.
			final String refTitle = JavaUtils.map2(
					JavaUtils.getFromMap(refID, detailedAttributes)
							.flatMap(m -> JavaUtils.getFromMap(ShortAttribute.ofName("V_Name"), m)),
					JavaUtils.getFromMap(refID, detailedAttributes)
							.flatMap(m -> JavaUtils.getFromMap(ShortAttribute.ofName("revision"), m)),
					(a, b) -> a + " " + b)
							.orElseThrow(() -> new RuntimeException("Couldn't retrieve refTitle and revision for " + refID));
			// Pairs each reference with its title so the collector below can build an ordered map.
			return new AbstractMap.SimpleImmutableEntry<String, String>(refID, refTitle);
		}).collect(
				Collectors.toMap(AbstractMap.SimpleImmutableEntry::getKey, AbstractMap.SimpleImmutableEntry::getValue, JavaUtils::mergeTakeReplacement, LinkedHashMap::new));
	}

	private String createMfgItemWarn_PrdHasManyScopesButOneSel(String...scopeNames) {
		// Needs at least two arguments: the first fills the list of all scopes and the second the
		// selected one. With fewer, an ArrayIndexOutOfBoundsException is thrown, and arguments
		// after the second are ignored.
		return String.format("The product has more than one Mfg.Item scopes [%s], considered the first created '%s' among them!", scopeNames[0], scopeNames[1]);
	}
	
	private String createMfgItemErrorMsgProductNoHighestState(String...maturityStates) {
		// Needs three states, which the caller passes in released, frozen, in-work order, each
		// filling one %s.
		return String.format("Ignored as product has multiple scopes and none of them are in valid maturity state (It should be in %s or %s or %s state)", maturityStates[0], maturityStates[1], maturityStates[2]);
	}

	/**
	 * Pairs a resolved proposal with a log line; handleAmbiguousProposalPreReqs builds one per
	 * ambiguous occurrence.
	 */
	public record ProposalComputeInfoWithLog (ProposalComputeInfo.ProposalComputeInfoBase proposalComputeInfo, String logMessage) {

	}
	
	private CompletableFuture<Map<String, ProposalComputeInfo.ProposalComputeInfoBase>> handleAmbiguousProposalPreReqs(WebServiceContext4App hCtxt, Map<String, ProposalComputeInfo.AmbiguousProposalComputeInfo> toBeResolvedProposalPreReqs) {
		// The scoped PIDs of every ambiguous entry are fetched in one attribute call, and the
		// per-entry loop then reads from that shared map.
		final List<String> scopedMfgPIDs = toBeResolvedProposalPreReqs.values().stream().flatMap(apcInfo -> apcInfo.getScopedMfgPIDs().stream()).distinct().collect(Collectors.toCollection(ArrayList<String>::new));
		return getEssentialRefAttributesByADK(hCtxt, scopedMfgPIDs).thenApply(detailedAttributes -> {
			
			final Map<String, ProposalComputeInfo.ProposalComputeInfoBase> prdOccToSuitableCreationMap = new HashMap<>();
	
			for(Map.Entry<String, ProposalComputeInfo.AmbiguousProposalComputeInfo> entry : toBeResolvedProposalPreReqs.entrySet()) {
				final String prdOccPath = entry.getKey();
				final ProposalComputeInfo.AmbiguousProposalComputeInfo preReqs = entry.getValue();
				
				final List<String> scopedMfgs = preReqs.getScopedMfgPIDs();						
				final BaseLineState supportedBaseLineState = preReqs.getBaseLineState();
				
				// The resolver uses the baseline state and attributes to pick one scoped item; an
				// empty result means none qualified. A present result becomes a ReUse proposal
				// with a warning naming all scopes and the chosen one. An empty result becomes an
				// Ignore proposal whose message lists the three accepted states.
				final var pReCompInfWithLog = new AmbigResolverWithBaseLineState().getItemPIDAfterResolvingAmbiguity(scopedMfgs, supportedBaseLineState, detailedAttributes)
				.map(firstAmbigItem -> {
					final Map<String, String> refInfo = getRefTitleWithRevision(scopedMfgs, detailedAttributes);
					final String allTitles = String.join(",", refInfo.values());
					// The chosen item must be among scopedMfgs so that refInfo has its title;
					// otherwise this throws and fails the future.
					final String firstTitle = JavaUtils.getFromMap(firstAmbigItem, refInfo).orElseThrow(() -> new RuntimeException("Couldn't get the title of firstAmbigItem"));
					final var warnMsg = createMfgItemWarn_PrdHasManyScopesButOneSel(allTitles, firstTitle);
					final String selectedItem = firstAmbigItem;
					// Build the proposal based on the pre-requisite
					final var reUseProposal = new ProposalComputeInfo.ReUseProposalComputeInfo(preReqs.prdOccPath, preReqs.targetProcessPID, preReqs.targetMfgItemVirtualID, scopedMfgs);
					
					reUseProposal.addWarningMessages(warnMsg);
					final String logMessageStr = "Default Proposal for : (" + prdOccPath + ") is changed from Ignore to ReUse the scoped MfgItem : " + selectedItem + " with iTargetProcessPID as : " + preReqs.targetProcessPID + " and targetMfgItemVirtualID as : " + preReqs.targetMfgItemVirtualID;
					return new ProposalComputeInfoWithLog(reUseProposal, logMessageStr);
				}).orElseGet(() -> {
					
					// Argument order matters: released, frozen, then in-work fill the three slots
					// of the message.
					final var ignoreMsg = createMfgItemErrorMsgProductNoHighestState(supportedBaseLineState.released(), supportedBaseLineState.frozen(), supportedBaseLineState.inWork());
					// Build the proposal based on the pre-requisite
					final var ignoreProposal = new ProposalComputeInfo.IgnoreProposalComputeInfo(preReqs.prdOccPath, preReqs.targetProcessPID, preReqs.targetMfgItemVirtualID, scopedMfgs);
					
					ignoreProposal.addIgnoreMessage(ignoreMsg);
					final String logMessageStr = "Default Proposal for : (" + prdOccPath + ") is Ignored as product has multiple scopes and none of them are in valid maturity state";
					return new ProposalComputeInfoWithLog(ignoreProposal, logMessageStr);
				});
				// Only the proposal half of the pair is stored, keyed by occurrence path, so each
				// ambiguous entry contributes exactly one ReUse or Ignore proposal.
				prdOccToSuitableCreationMap.put(prdOccPath, pReCompInfWithLog.proposalComputeInfo());
			}	
	
			return prdOccToSuitableCreationMap;	
		});
		
	}	

	private CompletableFuture<ActionProposalsDTO> getDefaultProposals(WebServiceContext4App hCtxt, ChildrenDetails childrenDetails, Map<String, List<String>> prdPIDToRefPIDMap, String completionMfgRef, final CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeCreation, BaseLineState supportedBaseLineState){
		// ActionComputeUtil yields one prerequisite per occurrence; the loop below sorts them by
		// runtime type into three groups that are handled separately and merged again.
		final Map<String, ProposalComputeInfo.ProposalComputeInfoBase> toBeResolvedProposalPreReqs = ActionComputeUtil.collectDefaultProposalPreReqs(childrenDetails, prdPIDToRefPIDMap, completionMfgRef, createMode, scopeCreation, supportedBaseLineState);
		
		final var toBeCreatedProposalPreReqs = new HashMap<String, ProposalComputeInfo.EmptyProposalComputeInfo>();
		final var toBeResolvedProposalInfo = new HashMap<String, ProposalComputeInfo.AmbiguousProposalComputeInfo>(); 
		final var alreadyResolvedProposalInfo = new HashMap<String, ProposalComputeInfo.ProposalComputeInfoBase>(); 
		for(Map.Entry<String, ProposalComputeInfo.ProposalComputeInfoBase> entry : toBeResolvedProposalPreReqs.entrySet()) {
			final String prdOccPath = entry.getKey();
			final ProposalComputeInfo.ProposalComputeInfoBase proposalPreReqInfo = entry.getValue();
			
			// Empty entries still need a creation type and are lifted to create proposals.
			// Ambiguous ones have several scoped items to choose from. Any other kind is already
			// decided and passes through unchanged.
			if(proposalPreReqInfo instanceof ProposalComputeInfo.EmptyProposalComputeInfo epcPreReqInfo) {
				toBeCreatedProposalPreReqs.put(prdOccPath, epcPreReqInfo);
			} else if(proposalPreReqInfo instanceof ProposalComputeInfo.AmbiguousProposalComputeInfo apcPreReqInfo) {
				toBeResolvedProposalInfo.put(prdOccPath, apcPreReqInfo);
			} else {
				alreadyResolvedProposalInfo.put(prdOccPath, proposalPreReqInfo);
			}
		}
		
		// handleAmbiguousProposalPreReqs is called while the chain is built, so its attribute
		// fetch runs alongside the lifting. The already resolved group is wrapped in a completed
		// future only so it can join the same thenCombine merge through JavaUtils.mergeMaps.
		return liftEmptyProposalPreReqsToCreate(hCtxt, toBeCreatedProposalPreReqs, createMode, scopeCreation)
		.thenCombine(this.handleAmbiguousProposalPreReqs(hCtxt, toBeResolvedProposalInfo), JavaUtils::mergeMaps)
		.thenCombine(CompletableFuture.completedFuture(alreadyResolvedProposalInfo), JavaUtils::mergeMaps)
		.thenCompose(prdOccPathToProposalPreReqInfo -> {
			// Every merged proposal must report a non-null instance PID, since Collectors.toMap
			// rejects null values; keys cannot clash because they come from one map.
			final Map<String, String> prdOccPathToInstancePIDmap = prdOccPathToProposalPreReqInfo.entrySet().stream().map(e -> {
				final String prdOccPath = e.getKey();
				final String prdInstId = e.getValue().getPrdInstPID();
				return new AbstractMap.SimpleImmutableEntry<String, String>(prdOccPath, prdInstId);
			}).collect(Collectors.toMap(AbstractMap.SimpleImmutableEntry::getKey, AbstractMap.SimpleImmutableEntry::getValue));
			// Distinct instance PIDs, so an instance shared by several occurrences is resolved
			// once.
			final ArrayList<String> arrayList4 = prdOccPathToInstancePIDmap.values().stream().distinct().collect(Collectors.toCollection(ArrayList<String>::new));		

			// Instances are mapped to references first; only then can child instances and
			// reference attributes be fetched, in parallel, for the distinct references.
			return getRefIDFromInstPIDs(hCtxt, arrayList4).thenCompose(instanceReferenceIdMap -> {
			final ArrayList<String> canonArrayList4 = instanceReferenceIdMap.values().stream().distinct().collect(Collectors.toCollection(ArrayList<String>::new));		
			final CompletableFuture<Map<String, List<String>>> cf1 = getChildInstPIDs(hCtxt, canonArrayList4);
			final CompletableFuture<Map<String, Map<String, Object>>> cf2 = getRefAttributes(hCtxt, canonArrayList4);
			// Both lookups are complete when this runs, so the join calls return at once.
			return CompletableFuture.allOf(cf1, cf2).thenApply((t) -> {
				final Map<String, List<String>> refIdToChildPIDSMap = cf1.join();
				final Map<String, Map<String, Object>> refIdToAttributeMap = cf2.join();
									
				final Map<String, ProposalComputeInfo.ProposalComputeInfoBase> mergedProposalPreReqs = new HashMap<>();
				for(final Map.Entry<String, ProposalComputeInfo.ProposalComputeInfoBase> entry : prdOccPathToProposalPreReqInfo.entrySet()) {
					final String prdOccPath = entry.getKey();
					final ProposalComputeInfo.ProposalComputeInfoBase proposalPreReqInfo = entry.getValue();
					// Entries whose isInfoCollected() is false are left out of the merged map, so
					// no default proposal is built for them. For the others the lookups chain
					// occurrence to instance to reference, for example p1 to i1 to r1 to children
					// [c1, c2]. A missing link yields an empty child list and attribute map
					// instead of an error.
					if(proposalPreReqInfo.isInfoCollected()) {
						final Optional<String> instanceId = JavaUtils.getFromMap(prdOccPath, prdOccPathToInstancePIDmap);
						final Optional<String> referencedId = instanceId.flatMap(myInstance -> JavaUtils.getFromMap(myInstance, instanceReferenceIdMap));
						final List<String> childPids = referencedId.flatMap(myReference -> JavaUtils.getFromMap(myReference, refIdToChildPIDSMap)).orElseGet(ArrayList<String>::new);
						final Map<String, Object> refAttrMap = referencedId.flatMap(myReference -> JavaUtils.getFromMap(myReference, refIdToAttributeMap)).orElseGet(HashMap<String, Object>::new);
						
						proposalPreReqInfo.addTerminalProductChildrenInfo(childPids);
						proposalPreReqInfo.addTerminalProductRefAttrsInfo(refAttrMap);
						mergedProposalPreReqs.put(prdOccPath, proposalPreReqInfo);
					}
				}	
				return mergedProposalPreReqs;
			}); // thenApply ends
		});}) // thenCompose ends
		.thenApply(mergedProposalPreReqsTmp -> ActionComputeUtil.getDefaultProposal(mergedProposalPreReqsTmp))
		.thenApply(actionProps -> ActionComputeUtil.actionProposalsToDTO(actionProps));
	}
	/* Related to computeProposalsWithOpenness */

	private URI getCompPropsWithOpennessURL() {
		// Kept as a URI rather than a string because the request method below uses the URI
		// overload of the ticket helper.
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("computeActionsWithOpenness").build();
	}

	private String createCompPropsWithOpennessPayload(ActionsOpennessComputeInput opennessCompInput) {
		final var jsonb = this.base.getJsonb();
		return jsonb.toJson(opennessCompInput);
	}

	private CompletableFuture<Response> computeProposalsWithOpenness202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, ActionsOpennessComputeInput opennessCompInput) {	
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final URI url = getCompPropsWithOpennessURL();
		// getProxyTicket still takes the string form, while appendProxyTicketAndTenant is given
		// the URI, so the URL stays a URI throughout.
		final URI actualURL = RestClientHelper.getProxyTicket(httpReq, url.toString()).map(pt -> RestClientHelper.appendProxyTicketAndTenant(url, pt, getTenant())).orElse(url);
		final String json = createCompPropsWithOpennessPayload(opennessCompInput);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		return this.base.getClient().target(actualURL).request(MediaType.APPLICATION_JSON).headers(theHeaders).rx().post(Entity.json(json))
		.toCompletableFuture();
	}

	private CompletableFuture<ActionProposalsDTO> computeProposalsWithOpenness(WebServiceContext4App hCtxt, ActionsOpennessComputeInput compPropsWithOpennessInput) {
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
				.webservice((replyToQue) -> this.computeProposalsWithOpenness202(hCtxt, replyToQue, compPropsWithOpennessInput))
				.updatingPendingFuturesMap(this.pendingFutures)
				.toDto(ActionProposalsDTO.class);	
	}

	private CompletableFuture<Map<String, IMfgItemCreateOpennessNew.IActionProposal>> computeProposalsWithOpenness(WebServiceContext4App hCtxt, String prdRefId, String topRootNodeRefPID, ChildrenOccurencesDetails prdChildren, NodeConfigXMLAttributeConditions phantomAttributesFromXML, ActionProposalsDTO defaultProposals, CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeCreation, String engConfigFilter, String prdOccPathPrefix) {
		// Packs product and root IDs, filter, expansion result, phantom conditions, mode, scope
		// setting, prefix and default proposals into one input. It sends that input and converts
		// the returned DTO into a map from occurrence to IActionProposal.
		return computeProposalsWithOpenness
				(hCtxt, new ActionsOpennessComputeInput
						(prdRefId, topRootNodeRefPID, engConfigFilter, prdChildren, phantomAttributesFromXML, 
								createMode, scopeCreation, prdOccPathPrefix, defaultProposals))
		.thenApply(cApDTO -> ActionComputeUtil.dtoToActionProposals(cApDTO));
	}

	private CompletableFuture<Map<String, IMfgItemCreateOpennessNew.IActionProposal>> computeProposalsWithOpenness(WebServiceContext4App hCtxt, String prdRefId, String topRootNodeRefPID, ChildrenDetails prdChildren, NodeConfigXMLAttributeConditions phantomAttributesFromXML, ActionProposalsDTO defaultProposals, CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeCreation, String engConfigFilter, String prdOccPathPrefix) {
		// Adapter overload: converts ChildrenDetails into its DTO form and delegates to the
		// overload above.
		return computeProposalsWithOpenness(
				hCtxt, prdRefId, topRootNodeRefPID, prdChildren.toDto(), phantomAttributesFromXML, 
				defaultProposals, createMode, scopeCreation,engConfigFilter, prdOccPathPrefix);
	}
		
	/* Related to getMfgTypeBelonging */
	
	private String getMfgTypeBelongingURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("getMfgTypeBelonging").build().toString();
	}

	private CompletableFuture<Response> getMfgTypeBelonging202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, List<String> mfgTypes) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getMfgTypeBelongingURL();
		final String proxyTicket = RestClientHelper.getProxyTicket(httpReq, url).orElse(null);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		return new ServiceExecutioner<>(url, this.base.getJacksonObjectMapper(), this.base.getClient())
				.withTicketAndTenant(proxyTicket, getTenant()).addItems(mfgTypes).havingHeaders(theHeaders).invoke();
	}
	
	/**
	 * The reply maps each manufacturing type name to its ProcessTypeBelonging; both lifting and
	 * instantiation use it.
	 */
	private CompletableFuture<Map<String, ProcessTypeBelonging>> getMfgTypeBelonging(WebServiceContext4App hCtxt, List<String> mfgTypes) {
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
		.webservice((rplyQue) -> this.getMfgTypeBelonging202(hCtxt, rplyQue, mfgTypes))
		.updatingPendingFuturesMap(this.pendingFutures)
		.toType(new HashMap<String, ProcessTypeBelonging>() {}.getClass().getGenericSuperclass());
	}

	/* Related to computeActions */
	
	private CompletableFuture<Map<String, Boolean>> getInstPIDsToIsLeaf(WebServiceContext4App hCtxt, List<String> instPIDsForPrdLeafDecision, Map<String, String> prdInsPIDToRefIdMap){
		// A set makes the membership test constant-time per entry.
		final Set<String> instPIDsForPrdLeafDecisionSet = new HashSet<>(instPIDsForPrdLeafDecision);
		// Only requested instances are grouped by reference, so a single is-leaf query per
		// distinct reference covers all its instances. For example, requested [i1, i2, i3] with
		// i1→r1, i2→r1, i3→r2 groups to r1→[i1, i2] and r2→[i3].
		final Map<String, List<String>> refIDToInstPIDsMap = 
				prdInsPIDToRefIdMap
				.entrySet().stream().filter(e -> instPIDsForPrdLeafDecisionSet.contains(e.getKey()))
				.collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(ArrayList<String>::new))));		
		
		// With answers r1=true and r2=false, the loop below yields i1=true, i2=true, i3=false.
		final CompletableFuture<Map<String, Boolean>> cf0 = getIsLeafFromRefPIDs(hCtxt, new ArrayList<>(refIDToInstPIDsMap.keySet()));
		return cf0.thenApply(refIdIsLeafRet -> {
			final Map<String, Boolean> instPIDsToIsLeafMap = new HashMap<>();
			for(final Map.Entry<String, Boolean> entry : refIdIsLeafRet.entrySet()) {
				final String refPID = entry.getKey();
				final boolean isLeaf = entry.getValue();
				// Instances whose reference is absent from the reply get no entry, which makes the
				// orElseThrow in liftEmptyProposalPreReqsToCreate fail for them.
				final List<String> instPIDs = refIDToInstPIDsMap.get(refPID);
				for(String instanceID : instPIDs) {
					instPIDsToIsLeafMap.put(instanceID, isLeaf);
				}
			}		
			return instPIDsToIsLeafMap;	
		});
	}

	private String getAggMfgItemWUStatURL() {
		return UriBuilder.fromUri(base.get3DSpaceBaseURI()).path("/resources").path("dsmfg/private/V0/invoke/proto").path("getAggMfgItemWorkUnderStatuses").build().toString();
	}

	private CompletableFuture<Response> getAggMfgItemWorkUnderStatuses202(WebServiceContext4App hCtxt, ReplyMessageMeta<ReplyTo> replyMsgMeta, List<String> instPIDs) {
		final HttpServletRequest httpReq = hCtxt.getHttpRequest();
		final String url = getAggMfgItemWUStatURL();
		final String proxyTicket = RestClientHelper.getProxyTicket(httpReq, url).orElse(null);
		final MultivaluedMap<String, Object> theHeaders = RestClientHelper.getHeadersWithReplyMeta(httpReq, replyMsgMeta);
		return new ServiceExecutioner<>(url, this.base.getJacksonObjectMapper(), this.base.getClient())
				.withTicketAndTenant(proxyTicket, getTenant()).addItems(instPIDs).havingHeaders(theHeaders).invoke();
	}
	
	private CompletableFuture<Map<String, CreateMBOMEnums.ParentWorkUnderStatus>> getAggMfgItemWorkUnderStatuses(WebServiceContext4App hCtxt, List<String> instPIDs) {
		return Client202WebHookBuilder.create(hCtxt, getResultReceiverURL(), this.dataSource, this.base.getJsonb())
		.webservice((rplyQue) -> this.getAggMfgItemWorkUnderStatuses202(hCtxt, rplyQue, instPIDs))
		.updatingPendingFuturesMap(this.pendingFutures)
		.toType(new HashMap<String, CreateMBOMEnums.ParentWorkUnderStatus>() {}.getClass().getGenericSuperclass());
	}

	private CompletableFuture<Map<String, Boolean>> getInstPIDsToIsLeaf(WebServiceContext4App hCtxt, List<String> instPIDsForPrdLeafDecision){
		// Two-step variant for callers without a reference map: it resolves the references itself,
		// then applies the grouping overload to the same instance list.
		final CompletableFuture<Map<String, String>> prdInsPIDToRefIdfInfo = getRefIDFromInstPIDs(hCtxt, instPIDsForPrdLeafDecision);
		return prdInsPIDToRefIdfInfo.thenCompose(refIDsInfo -> getInstPIDsToIsLeaf(hCtxt, instPIDsForPrdLeafDecision, refIDsInfo));
	}
		
	private CompletableFuture<Map<String, ProcessTypeBelonging>> getPrdOccToMfgTypeBelonging(WebServiceContext4App hCtxt, Map<String, String> toBeCreatedProductToCreationTypeMap) {
		// Groups occurrences by creation type so getMfgTypeBelonging is asked once per distinct
		// type, then spreads each answer back. For example, p1→A, p2→A, p3→B sends [A, B] and maps
		// p1 and p2 to A's belonging and p3 to B's.
		final Map<String, List<String>> toBeCreatedCreationTypeToPrdOccIdMap = toBeCreatedProductToCreationTypeMap
				.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(ArrayList<String>::new))));
		final var cf5 = getMfgTypeBelonging(hCtxt, new ArrayList<>(toBeCreatedCreationTypeToPrdOccIdMap.keySet()));
		return cf5.thenApply(processOptionsMap -> {
			final Map<String, ProcessTypeBelonging> prdOccToMfgTypeBelongingMap = new HashMap<>();

			for(final Map.Entry<String, ProcessTypeBelonging> entry : processOptionsMap.entrySet()) {
				final String option = entry.getKey();
				final ProcessTypeBelonging processType = entry.getValue();
				final List<String> prdOccIds = toBeCreatedCreationTypeToPrdOccIdMap.get(option);
				for(String instanceID : prdOccIds) {
					prdOccToMfgTypeBelongingMap.put(instanceID, processType);
				}
			}		
			return prdOccToMfgTypeBelongingMap;	
		});	
	}
	
	private CompletableFuture<Map<String, CreateMBOMEnums.ParentWorkUnderStatus>> getPrdOccToParentWorkUnderStatusMap(WebServiceContext4App hCtxt, Map<String, InstActionComputeInfo.EmptyInstActionComputeInfo> emptyProposalComputeInfo, Map<String, InstActionComputeInfo.ReUseInstActionComputeInfo> reUseProposalComputeInfo){
		// Collects each create proposal's target manufacturing item PID, keyed by occurrence ID.
		final Map<String, String> prdOccToRedTargetInsts = emptyProposalComputeInfo.entrySet().stream().map(e->{
			final String prdOccId = e.getKey();
			// The cast has no check, so every empty entry passed in must hold a
			// CreateActionProposal, or a ClassCastException fails the chain.
			final String targetInstPID = ((CreateActionProposal) e.getValue().actionProposal).getTargetMfgItemPID();
			return new AbstractMap.SimpleImmutableEntry<String, String>(prdOccId, targetInstPID);
		}).collect(Collectors.toMap(AbstractMap.SimpleImmutableEntry::getKey, AbstractMap.SimpleImmutableEntry::getValue));
		final Map<String, String> prdOccToReUseTargetInsts =reUseProposalComputeInfo.entrySet().stream().map(e->{
			final String prdOccId = e.getKey();
			final String targetInstPID = e.getValue().reUseActionProposal.getTargetMfgItemPID();
			return new AbstractMap.SimpleImmutableEntry<String, String>(prdOccId, targetInstPID);
		}).collect(Collectors.toMap(AbstractMap.SimpleImmutableEntry::getKey, AbstractMap.SimpleImmutableEntry::getValue));
		
		// JavaUtils.mergeMaps combines the create and reuse targets into one occurrence-to-target
		// map.
		final Map<String, String> prdOccToTargetInstMap = JavaUtils.mergeMaps(prdOccToRedTargetInsts, prdOccToReUseTargetInsts);
		
		// Groups occurrence IDs by their target instance PID, so several occurrences under one
		// parent need a single status query.
		final Map<String, List<String>> creationTypeToPrdOccIdMap = prdOccToTargetInstMap
		.entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(ArrayList<String>::new))));
		
		// One aggregated work-under status per distinct target is requested and then copied to
		// every occurrence pointing at that target.
		final var cf5 = getAggMfgItemWorkUnderStatuses(hCtxt, new ArrayList<>(creationTypeToPrdOccIdMap.keySet()));
		return cf5.thenApply(parentWorkUnderstatusMap -> {
			final Map<String, CreateMBOMEnums.ParentWorkUnderStatus> prdOccToParentWorkUnderStatusMap = new HashMap<>();
			for(final Map.Entry<String, CreateMBOMEnums.ParentWorkUnderStatus> entry : parentWorkUnderstatusMap.entrySet()) {
				final String instPID = entry.getKey();
				final CreateMBOMEnums.ParentWorkUnderStatus workUnderProp = entry.getValue();
				final List<String> prdOccIds = creationTypeToPrdOccIdMap.get(instPID);
				for(String instanceID : prdOccIds) {
					prdOccToParentWorkUnderStatusMap.put(instanceID, workUnderProp);
				}
			}		
			return prdOccToParentWorkUnderStatusMap;	
		});	
	}

	/**
	 * Splits the prerequisites, runs three lookups concurrently and hands everything to
	 * ActionComputeUtil for the final decision, converting its output into DTOs.
	 */
	private CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> getInstantiationActions(WebServiceContext4App hCtxt, Map<String, IMfgItemCreateOpennessNew.IActionProposal> prdOccToSuitableActions, CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeCreation) {

		// collect the pre-requisites
		final Map<String, InstActionComputeInfo.InstActionComputeInfoBase> instActionComputeInfo = ActionComputeUtil.collectInstantiationPreReqs(prdOccToSuitableActions, createMode);

		// These maps are filled by the loop below and feed the three concurrent lookups.
		final var emptyProposalComputeInfo = new HashMap<String, InstActionComputeInfo.EmptyInstActionComputeInfo>();
		final var reUseProposalComputeInfo = new HashMap<String, InstActionComputeInfo.ReUseInstActionComputeInfo>();
		final var toBeCreatedProductToCreationTypeMap = new HashMap<String, String>();
		
		for(Map.Entry<String, InstActionComputeInfo.InstActionComputeInfoBase> entry : instActionComputeInfo.entrySet()) {
			final String prdOccId = entry.getKey();
			final InstActionComputeInfo.InstActionComputeInfoBase proposalPreReqInfo = entry.getValue();
			
			if(proposalPreReqInfo instanceof InstActionComputeInfo.EmptyInstActionComputeInfo epcPreReqInfo) {
				// Only empty entries whose action is CREATE are kept. Empty entries with other
				// actions skip all three lookups but stay in instActionComputeInfo for the final
				// step.
				if(epcPreReqInfo.actionProposal.getAction() == IMfgItemCreateOpennessNew.IActionProposal.Action.CREATE) {
					emptyProposalComputeInfo.put(prdOccId, epcPreReqInfo);
					// Only a CreateActionProposal carries a type to create, so only those entries
					// enter the type map.
					if(epcPreReqInfo.actionProposal instanceof CreateActionProposal cAPProposal) {
						final String creationType = cAPProposal.getTypeToBeCreated();
						toBeCreatedProductToCreationTypeMap.put(prdOccId, creationType);
					}
				}
			} else if(proposalPreReqInfo instanceof InstActionComputeInfo.ReUseInstActionComputeInfo apcPreReqInfo) {
				reUseProposalComputeInfo.put(prdOccId, apcPreReqInfo);
			}
		}
				
		final CompletableFuture<Map<String, ProcessTypeBelonging>> prdOccToMfgTypeBelonging = getPrdOccToMfgTypeBelonging(hCtxt, toBeCreatedProductToCreationTypeMap);
		// Distinct instance PIDs of the create entries, each resolved once for its leaf flag.
		final ArrayList<String> instanceIdsToGetMCADInfo = emptyProposalComputeInfo.values().stream().map(epcInfo -> epcInfo.prdInstPID).distinct().collect(Collectors.toCollection(ArrayList<String>::new));		
		// This map is keyed by instance PID, not by occurrence path.
		final CompletableFuture<Map<String, Boolean>> prdOccToIsLeafMap = getInstPIDsToIsLeaf(hCtxt, instanceIdsToGetMCADInfo);
		final CompletableFuture<Map<String, CreateMBOMEnums.ParentWorkUnderStatus>> prdOccToParentWorkUnderStatusMap = getPrdOccToParentWorkUnderStatusMap(hCtxt, emptyProposalComputeInfo, reUseProposalComputeInfo);

		// The three lookups run concurrently. Once all finish, the collected prerequisites and the
		// three maps decide the instantiation actions, which are then converted to DTOs.
		return CompletableFuture.allOf(prdOccToMfgTypeBelonging, prdOccToIsLeafMap, prdOccToParentWorkUnderStatusMap).thenApply(t -> {
			final Map<String, ProcessTypeBelonging> mfgTypeBelongingMap = prdOccToMfgTypeBelonging.join(); 
			final Map<String, Boolean> mcadMap = prdOccToIsLeafMap.join(); 
			final Map<String, CreateMBOMEnums.ParentWorkUnderStatus> parentWorkUnderStatusMap = prdOccToParentWorkUnderStatusMap.join(); 

			return ActionComputeUtil.getInstantiationActions(hCtxt, instActionComputeInfo, scopeCreation, mfgTypeBelongingMap, mcadMap, parentWorkUnderStatusMap);
		}).thenApply(posInstantiation -> CreateMBOMBaseUtils.instantiationActionsToDTO(posInstantiation));

	}
	
	@Override
	public CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> computeActions(WebServiceContextBase hCtxt, ChildrenDetails prdChildren, String prdRefId, String topRootNodeRefPID, NodeConfigXMLAttributeConditions phantomAttributesFromXML, String engConfigFilter, CreateMBOMPrefs creationPrefs) {
		final WebServiceContext4App hCtxt4App = (WebServiceContext4App)hCtxt;
		// Scoped items for the children and the baseline state are fetched concurrently; the
		// combiner then starts getDefaultProposals, which itself returns a future.
		return getScopedMfgPIDs(hCtxt4App, prdChildren)
		.thenCombine(getBaseLineStateValues(hCtxt4App), (prdPIDToRefPIDMap, baseLineState) -> {
				return getDefaultProposals(hCtxt4App, prdChildren, prdPIDToRefPIDMap, topRootNodeRefPID, creationPrefs.createMode(), creationPrefs.scopeCreation(), BaseLineState.fromDTO(baseLineState) );
		}).thenCompose(cf -> cf) //use thenCompose for avoiding composition of two CompletableFuture objects
		.thenCompose((actionProposals) -> computeProposalsWithOpenness(hCtxt4App, prdRefId, topRootNodeRefPID, prdChildren, phantomAttributesFromXML, actionProposals, creationPrefs.createMode(), creationPrefs.scopeCreation(), engConfigFilter, creationPrefs.engConfigFilter()))
		.thenCompose((actionProposalsWithOpennss) -> getInstantiationActions(hCtxt4App, actionProposalsWithOpennss, creationPrefs.createMode(), creationPrefs.scopeCreation()));
	}

	@Override
	public CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> computeNextActions(WebServiceContextBase hCtxt, Map<String, String> alreadyProcessedPrdOccPathToPrdRefId, Map<String, String> mbomOccPathToMbomRefIdMap, NodeConfigXMLAttributeConditions phantomAttributesFromXML, String topRootMfgItemPID, CreateMBOMPrefs creationPrefs) {
		final WebServiceContext4App hCtxt4App = (WebServiceContext4App)hCtxt;
		// Derives the parents to expand next from the occurrences already processed and their MBOM
		// reference map.
		final List<EbomMbomInfo> nextParentsEbomMbomInfos = getNextParentsEbomMbomInfos(alreadyProcessedPrdOccPathToPrdRefId, mbomOccPathToMbomRefIdMap);
		final List<CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>>> nextActionsOfNextParentsList = new ArrayList<>();
		// Each parent starts its own chain of expansion and action computation, and all chains are
		// launched before any of them is awaited.
		for(EbomMbomInfo ebomMbomInfo : nextParentsEbomMbomInfos) {
			final var nextActionsOfNextParents = getChildren(hCtxt4App, ebomMbomInfo.ebomOccPathStr(), ebomMbomInfo.ebomRefPID(), phantomAttributesFromXML, creationPrefs.scopeCreation(), creationPrefs.engConfigFilter())
				.thenCompose(children -> computeActions(hCtxt4App, children, ebomMbomInfo.ebomRefPID(), ebomMbomInfo.mbomRefPID(), phantomAttributesFromXML, topRootMfgItemPID, creationPrefs));
			nextActionsOfNextParentsList.add(nextActionsOfNextParents);
		}
		// Results are merged in list order into a LinkedHashMap. When two parents produce the same
		// occurrence key, the later parent's action wins, as with Map.putAll. With no next parents
		// the loop adds nothing.
		return JavaUtils.sequence(nextActionsOfNextParentsList).thenApply(nextActionsOfNextParentsResult -> {
			final Map<String, MfgItemInstantiationInformationDTO> nextActions = new LinkedHashMap<>();
			for(Map<String, MfgItemInstantiationInformationDTO> m : nextActionsOfNextParentsResult) {
				nextActions.putAll(m);
			}
			return nextActions;
		});
	}

	/**
	 * Method for processing the passed on actions: creates the references, then the instances and links,
	 * and recursively processes the next actions of the created nodes.
	 * Next actions below occurrences whose creation failed are dropped.
	 * 
	 * @param hCtxt
	 * @param prdOccToSuitableInstActionMap
	 * @param phantomAttributesFromXML
	 * @param topRootNodeRefPID 
	 * @param creationPrefs
	 * @return
	 */
	@Override
	public CompletableFuture<ResultMapContainer> processActions(WebServiceContextBase hCtxt, Map<String, MfgItemInstantiationInformationDTO> prdOccToSuitableInstActionMap, NodeConfigXMLAttributeConditions phantomAttributesFromXML, String topRootNodeRefPID, CreateMBOMPrefs creationPrefs) {
		final WebServiceContext4App hCtxt4App = (WebServiceContext4App)hCtxt;
		
		// Recursion stops on an empty map, which a level produces once no next actions remain.
		if(!prdOccToSuitableInstActionMap.isEmpty()) {
			// References are created first. Both the instance step and the next-level computation
			// wait on this future and then run concurrently, since each needs only the reference
			// result.
			final var createRefsFuture = createRefs(hCtxt4App, prdOccToSuitableInstActionMap, creationPrefs.mfgItemPrefix());
			// The actions sent here are those returned by reference creation, not the original
			// map, so they carry what that step produced.
			final var createInstsAndLinksFuture = createRefsFuture.thenCompose(createRefsResult -> createInstsAndLinks(hCtxt4App, createRefsResult.instantiationActionsMap, creationPrefs.bOneDelmiaAggregationMode(), creationPrefs.mfgItemPrefix()));		
			final var nextActionsFuture = createRefsFuture.thenCompose(createRefsResult -> computeNextActions(hCtxt4App, createRefsResult.childrenMap, createRefsResult.prdOccPathToRefPIDMap, phantomAttributesFromXML, topRootNodeRefPID, creationPrefs));
			// Next actions are joined with the instance result so that actions below failed
			// occurrences can be removed before recursing.
			return createInstsAndLinksFuture.thenCombine(nextActionsFuture, (createInstResult, nextActions) -> {
				return removeNextActionsOfFailed(nextActions, createInstResult.failedPrdOccPathStrList);
			}).thenComposeAsync(nextActions -> {
				return processActions(hCtxt4App, nextActions, phantomAttributesFromXML, topRootNodeRefPID, creationPrefs);
			},this.base.getManagedExecService()).thenCombine(createInstsAndLinksFuture, (nextActionswtResult, createInstsRes) -> {
				return ResultMapContainer.of(createInstsRes.resultMap).combine(nextActionswtResult);
			});		
		} else {
			// The list is empty, so return empty result. Base case for recursion.
			return CompletableFuture.completedFuture(ResultMapContainer.empty());
		}
	}
	
	@Override
	public CompletableFuture<Map<String, Object>> processChildren(WebServiceContextBase hCtxt, ProcessChildrenDto processChildrenDTO) {
		final WebServiceContext4App hCtxt4App = (WebServiceContext4App)hCtxt;
		final String rootNodeRefPID = processChildrenDTO.rootPrdRefId; 
		final String topRootNodeRefPID = processChildrenDTO.rootMfgRefId;
		// The root expansion uses an empty occurrence path prefix.
		final String syntheticPathPrefix = "";
		final String pMfgItemPrefix = processChildrenDTO.mfgItemPrefix;
		final String topRootMfgItemPID =  processChildrenDTO.topRootMfgItemPID;
		final CreateMBOMEnums.ScopeCreation scopeSelection = CreateMBOMBaseUtils.parseScopeSelection(processChildrenDTO.scopeCreation);
		final boolean bDelmiaAggregation = processChildrenDTO.oneDelmiaAggregationMode;
		final String engConfigFilter = processChildrenDTO.engConfigFilter;
		// This entry point always uses Make mode; the scope selection is parsed from the DTO
		// string.
		final CreateMBOMEnums.CreateMode createMode = CreateMBOMEnums.CreateMode.Make;
		final var creationPrefs = new CreateMBOMPrefs(createMode, scopeSelection, pMfgItemPrefix, bDelmiaAggregation, engConfigFilter);
		
		// Phantom conditions must be read first because the expansion, action computation and
		// processing all take them; the chain ends by unwrapping the container into its result
		// map.
		return readPhantomXML(DeclarativeXmlPhantomCfg.getInstance(hCtxt4App))
		.thenCompose(phantomAttributesFromXML -> {
			return this.getChildren(hCtxt4App, syntheticPathPrefix, rootNodeRefPID, phantomAttributesFromXML, scopeSelection, engConfigFilter)
			.thenCompose(prdChildren -> this.computeActions(hCtxt4App, prdChildren, rootNodeRefPID, topRootNodeRefPID, phantomAttributesFromXML, topRootMfgItemPID, creationPrefs)
			.thenCompose(partitionedActions -> this.processActions(hCtxt4App, partitionedActions, phantomAttributesFromXML, topRootMfgItemPID, creationPrefs)));
		}).thenApply(container -> container.resultMap());
	}
	
	@Override
	public CompletableFuture<String> getOwner(WebServiceContextBase hCtxt) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public CompletableFuture<Map<String, String>> getRefTitles(WebServiceContextBase hCtxt, List<String> refProductPids) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public CompletableFuture<Map<String, Map<String, String>>> getNotifMessages4CreateMBOM(WebServiceContextBase hCtxt, List<String> mbomPids, List<String> createAndRefLinkIdsList) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

}
