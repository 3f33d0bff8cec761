package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.RestClientHelper;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.auth.WebServiceCallerWithCookieManagement;
import com.lanvebex.restWebServicesBase.auth.oba.IOnBehalfPersistency;
import com.lanvebex.restWebServicesBase.auth.oba.OnBehalfCreds;
import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.helpers.WebServiceRequestIds;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.space3dRequestor.IRestClientWithCasManager;
import com.lanvebex.restWebServicesBase.space3dRequestor.RestClientWithCasManager;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.jasig.cas.client.authentication.AttributePrincipal;

/**
 * Base class for Sms helper implementations
 */
public abstract class RestClientWithCasAndSmsHelperBase implements IRestClientWithCasManager , ISmsHelper {
	/**
	 * Fixed reply queue placed in every ReplyTo built by createReplyMeta4JMSQueue.
	 */
	private static final String MFN_QUEUE = "3dsinternal.mfnqueue.q1";

	/**
	 * Passed to callHttpEndpointAsync for every GET and POST, and also given to the delegate.
	 */
	private final ExecutorService defaultExecService;
	private final WebServiceCallerWithCookieManagement wsCallerWithCookieManagement;
	/**
	 * Source of the service credentials for the ticket-based request paths. The getter below
	 * answers from the delegate instead.
	 */
	private final IOnBehalfPersistency onBehalfPersistency;

	/**
	 * Default implementation of the IRestClientWithCasManager interface, calls are delegated to it
	 */
	private final RestClientWithCasManager defaultRestClientHelper;
	
	/**
	 * The delegate is built from the same dependencies, so tenant, client and user lookups made
	 * through it match the ones used here.
	 */
	protected RestClientWithCasAndSmsHelperBase(ExecutorService commonFixedThreadPool,
												ExecutorService defaultExecService,
												IRestfulClientService restfulClientService,
												IJsonbService jsonbService,
												ServiceURLRegistry serviceURLRegistry,
												WebServiceCallerWithCookieManagement wsCallerWithCookieManagement,
												IOnBehalfPersistency onBehalfPersistency) {

		defaultRestClientHelper = IRestClientWithCasManager
				.createDefaultImpl(commonFixedThreadPool, defaultExecService,
									restfulClientService, jsonbService, serviceURLRegistry, wsCallerWithCookieManagement, onBehalfPersistency);
		this.defaultExecService = defaultExecService;
		this.wsCallerWithCookieManagement = wsCallerWithCookieManagement;
		this.onBehalfPersistency = onBehalfPersistency;
	}

	private String getTenant() {
		return defaultRestClientHelper.getTenant();
	}

	private Client getClient() {
		return defaultRestClientHelper.getClient();
	}

	/**
	 * @return the IOnBehalfPersistency object holding the tenant, service name, service password
	 */
	@Override
	public IOnBehalfPersistency getOnBehalfPersistency() {
		return defaultRestClientHelper.getOnBehalfPersistency();
	}

	@Override
    public WebServiceCallerWithCookieManagement getWebServiceCallerWithCookieManagement() {
		return this.defaultRestClientHelper.getWebServiceCallerWithCookieManagement();
	}

	/**
	 * Returns the user name corresponding to the given Attribute Principal
	 * <p>
	 */
	@Override
	public String getUser(final AttributePrincipal ap) {
		return defaultRestClientHelper.getUser(ap);
	}

	/**
	 * creates WebServiceRequestIds, to be included when making outgoing web
	 * service call
	 * <p>
	 * 
	 * @param ctx provides the transaction id and session id
	 * 
	 */
	public WebServiceRequestIds createWebServiceRequestIds(final WebServiceContextBase ctx) {
		return defaultRestClientHelper.createWebServiceRequestIds(ctx);
	}

	/**
	 * Asynchronously make an HTTP POST call with cookie management. The call to this
	 * function should be wrapped in a call to 'callHttpEndpointAsync'
	 * <p>
	 *
	 */
	private CompletableFuture<Response> httpPOSTAsyncWithCookie(URI url, String jsonContent,
			WebServiceRequestIds wsRequestIds, MultivaluedMap<String, Object> headersIn, List<Cookie> cookies) {

		// In the cookie path the tenant is appended directly. In the ticket path it is added only
		// together with the proxy ticket.
		url = RestClientHelper.appendTenant(url, getTenant());
		var headers = RestClientHelper.appendRequestIdsHeaders(headersIn, wsRequestIds);

        Invocation.Builder builder =  getClient()
			.target(url)
			.request(MediaType.APPLICATION_JSON)
			.headers(headers);
        // Every cookie passed in is attached; an empty list sends the request without cookies.
        for (Cookie c : cookies) {
            builder.cookie(c);
		}
        // rx() yields a CompletionStage, which is converted so callers can use CompletableFuture
        // methods on it.
        return builder.rx().post(Entity.json(jsonContent)).toCompletableFuture();
	}

	/**
	 * Asynchronously make an HTTP POST call without cookie management. The call to
	 * this function should be wrapped in a call to 'callHttpEndpointAsync'
	 * <p>
	 *
	 */
	private CompletableFuture<Response> httpPOSTAsync(URI url, String jsonContent, WebServiceRequestIds wsRequestIds,
			AttributePrincipal ap, MultivaluedMap<String, Object> headersIn) {

		// The user is resolved first because the proxy ticket is requested for this user.
		final String user = getUser(ap);

		// The returned future fails with IllegalStateException when the credentials are missing or
		// invalid, and in that case no request is sent.
		return authenticateAndGetProxyTicket(url, onBehalfPersistency.getServiceCredentials(), user, ap)
				.thenCompose(proxyTicket -> {
					final URI proxyUrl = proxyTicket.map(ticket -> RestClientHelper.appendProxyTicketAndTenant(url, ticket, getTenant()))
							.orElse(url);

					var headers = RestClientHelper.appendRequestIdsHeaders(headersIn, wsRequestIds);

					return getClient()
						.target(proxyUrl)
						.request(MediaType.APPLICATION_JSON)
						.headers(headers)
						.rx().post(Entity.json(jsonContent)).toCompletableFuture();

				});
	}

	/**
	 * Asynchronously make an HTTP POST call .
	 *
	 */
	@SuppressWarnings("unchecked")
	public CompletableFuture<Response> httpPOSTAsync(WebServiceContextBase ctx, URI url, Service service,
			String jsonContent, WebServiceRequestIds wsRequestIds) {

		// Both context entries are read before any call is made. The casts assume the types stored
		// under these keys.
		final AttributePrincipal ap = (AttributePrincipal) ctx.ctxGetOrThrow("attributePrincipal");
		final MultivaluedMap<String, Object> headersIn = (MultivaluedMap<String, Object>) ctx
				.ctxGetOrThrow("sourceReqHeaders");

		// Both the cookie-based request and the ticket-based request are handed over; which one
		// runs is left to callHttpEndpointAsync.
		return wsCallerWithCookieManagement.callHttpEndpointAsync(
			service,
			cookies -> httpPOSTAsyncWithCookie(url, jsonContent, wsRequestIds, headersIn, cookies),
			() -> httpPOSTAsync(url, jsonContent, wsRequestIds, ap, headersIn),
			defaultExecService);
	}

	/**
	 * Asynchronously make an HTTP GET call with cookie management. The call to this
	 * function should be wrapped in a call to 'callHttpEndpointAsync'
	 * <p>
	 */
	private CompletableFuture<Response> httpGETAsyncWithCookie(URI url, WebServiceRequestIds wsRequestIds,
            MultivaluedMap<String, Object> headersIn, List<Cookie> cookies) {

		url = RestClientHelper.appendTenant(url, getTenant());
		var headers = RestClientHelper.appendRequestIdsHeaders(headersIn, wsRequestIds);

        // GET requests set no Accept media type, unlike the POST requests.
        Invocation.Builder builder =  getClient()
			.target(url)
			.request()
			.headers(headers);

        for (Cookie c : cookies) {
            builder.cookie(c);
		}

        return builder.rx().get().toCompletableFuture();
	}

	/**
	 * Asynchronously make an HTTP GET call without cookie management. The call to
	 * this function should be wrapped in a call to 'callHttpEndpointAsync'
	 * <p>
	 */
	private CompletableFuture<Response> httpGETAsync(URI url, WebServiceRequestIds wsRequestIds,
			AttributePrincipal ap, MultivaluedMap<String, Object> headersIn) {

		final String user = getUser(ap);

		return authenticateAndGetProxyTicket(url, onBehalfPersistency.getServiceCredentials(), user, ap)
				.thenCompose(proxyTicket -> {
					final URI proxyUrl = proxyTicket.map(ticket -> RestClientHelper.appendProxyTicketAndTenant(url, ticket, getTenant()))
							.orElse(url);

					var headers = RestClientHelper.appendRequestIdsHeaders(headersIn, wsRequestIds);

					return getClient()
						.target(proxyUrl)
						.request()
						.headers(headers)
						.rx().get().toCompletableFuture();
				});
	}

	/**
	 * Asynchronously make an HTTP GET call.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public CompletableFuture<Response> httpGETAsync(WebServiceContextBase ctx, URI url, Service service,
			WebServiceRequestIds wsRequestIds) {
		final AttributePrincipal ap = (AttributePrincipal) ctx.ctxGetOrThrow("attributePrincipal");
		final MultivaluedMap<String, Object> headersIn = (MultivaluedMap<String, Object>) ctx
				.ctxGetOrThrow("sourceReqHeaders");

		return wsCallerWithCookieManagement.callHttpEndpointAsync(
			service,
			cookies -> httpGETAsyncWithCookie(url, wsRequestIds, headersIn, cookies),
			() -> httpGETAsync(url, wsRequestIds, ap, headersIn),
			defaultExecService);
	}

	/**
	 * obtain a single-use proxy ticket using on-behalf-authentication
	 * <p>
	 * CompletableFuture is completed with an optional proxy ticket;
	 * it is empty if the credentials are missing or invalid
	 * <p>
	 * 
	 * @param url   service URL
	 * 
	 * @param creds on behalf persistence service credentials
	 * 
	 */
	private CompletableFuture<Optional<String>> getProxyTicketUsingOBA(URI url, OnBehalfCreds creds, String user) {

		// Null or invalid credentials give an empty ticket rather than a failure;
		// authenticateAndGetProxyTicket turns that into an exception.
		if (creds == null || !creds.isValid())
			return CompletableFuture.completedFuture(Optional.empty());
		return defaultRestClientHelper.getObaAuthenticator() //
				.getTransientToken(user, creds, url);
	}

	/**
	 * 
	 * Completes the returned CompletionStage with a proxy ticket if authentication is successful
	 * Completes the returned CompletionStage with a CompletionException exception if OBA is unsuccessful
	 * 
	 */
	@Override
	public CompletableFuture<Optional<String>> authenticateAndGetProxyTicket(URI uri, OnBehalfCreds credentials, String user, AttributePrincipal ap) {
		// An empty ticket becomes an IllegalStateException, which the returned future carries
		// wrapped in CompletionException. A successful result is therefore never empty.
		return getProxyTicketUsingOBA(uri, credentials, user)
				.thenApply(proxyTicket -> {
                    if (proxyTicket.isEmpty()) {
                        throw new IllegalStateException(
								"On-Behalf Authentication failed for URL: "+uri.toString());
                    }
					return proxyTicket;
				});
	}

	/**
	 * Replies for these requests always go to MFN_QUEUE. The provider comes from the
	 * messaging.vm.id system property, or is an empty string when that property is unset.
	 */
	@Override
	public ReplyMessageMeta<ReplyTo> createReplyMeta4JMSQueue(WebServiceContextBase ctx) {
		WebServiceRequestIds wsRequestIds = createWebServiceRequestIds(ctx);
		String provider = System.getProperty("messaging.vm.id", "");
		return new ReplyMessageMeta<ReplyTo>(wsRequestIds, ReplyTo.queue(MFN_QUEUE, provider));
	}

	/**
	 * Asynchronously make an HTTP POST call with cookie management. The call to this
	 * function should be wrapped in a call to 'callHttpEndpointAsync'
	 * <p>
	 */
	private CompletableFuture<Response> httpPOSTAsyncAsPerReplyMetaWithCookie(ReplyMessageMeta<ReplyTo> replyMeta, URI url,
                 String jsonContent, MultivaluedMap<String, Object> headersIn, List<Cookie> cookies, Optional<String> displayUnitQueryParam) {

		// displayUnitQueryParam must not be null; an empty Optional leaves the URL without a
		// display unit.
		Objects.requireNonNull(displayUnitQueryParam);
		url = RestClientHelper.appendTenant(url, getTenant());
		URI finalUrl = url;
		if (displayUnitQueryParam.isPresent()) {
			// The display unit is appended after the tenant, so the final URL carries both.
			finalUrl = RestClientHelper.appendDisplayUnit(url, displayUnitQueryParam.orElseThrow());
		}
		// These calls send reply meta headers in place of the request-id headers used by the plain
		// GET and POST.
		var headers = RestClientHelper.appendReplyMetaHeaders(headersIn, replyMeta);

        Invocation.Builder builder =  getClient()
			.target(finalUrl)
			.request(MediaType.APPLICATION_JSON)
			.headers(headers);

        for (Cookie c : cookies) {
            builder.cookie(c);
		}

        return builder.rx().post(Entity.json(jsonContent)).toCompletableFuture();
	}

	/**
	 * Asynchronously make an HTTP POST call without cookie management. The call to
	 * this function should be wrapped in a call to 'callHttpEndpointAsync'
	 * <p>
	 */
	private CompletableFuture<Response> httpPOSTAsyncAsPerReplyMeta(ReplyMessageMeta<ReplyTo> replyMeta, URI url, String jsonContent, AttributePrincipal ap,
			MultivaluedMap<String, Object> headersIn, Optional<String> displayUnitQueryParam) {

		// Checked before authentication, so a null Optional throws before any ticket is requested.
		Objects.requireNonNull(displayUnitQueryParam);
		final String user = getUser(ap);
		return authenticateAndGetProxyTicket(url, onBehalfPersistency.getServiceCredentials(), user, ap)
				.thenCompose(proxyTicket -> {
					final URI proxyUrl = proxyTicket.map(ticket -> RestClientHelper.appendProxyTicketAndTenant(url, ticket, getTenant()))
							.orElse(url);

					var headers = RestClientHelper.appendReplyMetaHeaders(headersIn, replyMeta);

					URI finalUrl = proxyUrl;
					if (displayUnitQueryParam.isPresent()) {
						// The display unit is appended after the ticket and tenant.
						finalUrl = RestClientHelper.appendDisplayUnit(proxyUrl, displayUnitQueryParam.orElseThrow());
					}

					return getClient()
						.target(finalUrl)
						.request(MediaType.APPLICATION_JSON)
						.headers(headers)
						.rx().post(Entity.json(jsonContent)).toCompletableFuture();
			});

	}

	/**
	 * Asynchronously make an HTTP POST call having JMS reply meta.
	 * <p>
	 */
	@SuppressWarnings("unchecked")
	@Override
	public CompletableFuture<Response> httpPOSTAsyncAsPerReplyMeta(WebServiceContextBase ctx, ReplyMessageMeta<ReplyTo> replyMeta, URI url, Service service, String jsonContent) {
		final AttributePrincipal ap  = (AttributePrincipal) ctx.ctxGetOrThrow("attributePrincipal");
		final MultivaluedMap<String, Object> headersIn = (MultivaluedMap<String, Object>) ctx.ctxGetOrThrow("sourceReqHeaders");
		// Unlike the two required entries above, the display unit is optional and is read as an
		// Optional.
		final Optional<String> dispUnit = ctx.ctxGetSafe("displayUnitQueryParam");

		return wsCallerWithCookieManagement.callHttpEndpointAsync(
			service,
			cookies -> httpPOSTAsyncAsPerReplyMetaWithCookie(replyMeta, url, jsonContent, headersIn, cookies, dispUnit),
			() -> httpPOSTAsyncAsPerReplyMeta(replyMeta, url, jsonContent, ap, headersIn, dispUnit),
			defaultExecService);
	}

	/**
	 * Asynchronously make an HTTP GET call with cookie management. The call to this
	 * function should be wrapped in a call to 'callHttpEndpointAsync'
	 * <p>
	 */
	private CompletableFuture<Response> httpGETAsyncAsPerReplyMetaWithCookie(ReplyMessageMeta<ReplyTo> replyMeta, URI url,
                 MultivaluedMap<String, Object> headersIn, List<Cookie> cookies, Optional<String> displayUnitQueryParam) {

		// displayUnitQueryParam must not be null; an empty Optional means no display unit.
		Objects.requireNonNull(displayUnitQueryParam);
		url = RestClientHelper.appendTenant(url, getTenant());
		URI finalUrl = url;
		if (displayUnitQueryParam.isPresent()) {
			finalUrl = RestClientHelper.appendDisplayUnit(url, displayUnitQueryParam.orElseThrow());
		}
		var headers = RestClientHelper.appendReplyMetaHeaders(headersIn, replyMeta);

        Invocation.Builder builder =  getClient()
			.target(finalUrl)
			.request()
			.headers(headers);

        for (Cookie c : cookies) {
            builder.cookie(c);
		}

        return builder.rx().get().toCompletableFuture();
	}

	/**
	 * Asynchronously make an HTTP GET call without cookie management. The call to
	 * this function should be wrapped in a call to 'callHttpEndpointAsync'
	 * <p>
	 */
	private CompletableFuture<Response> httpGETAsyncAsPerReplyMeta(ReplyMessageMeta<ReplyTo> replyMeta, URI url,
                 AttributePrincipal ap, MultivaluedMap<String, Object> headersIn, Optional<String> displayUnitQueryParam) {

		// Checked before authentication, so a null Optional throws before any ticket is requested.
		Objects.requireNonNull(displayUnitQueryParam);
		final String user = getUser(ap);
		return authenticateAndGetProxyTicket(url, onBehalfPersistency.getServiceCredentials(), user, ap)
				.thenCompose(proxyTicket -> {
					final URI proxyUrl = proxyTicket.map(ticket -> RestClientHelper.appendProxyTicketAndTenant(url, ticket, getTenant()))
							.orElse(url);

					var headers = RestClientHelper.appendReplyMetaHeaders(headersIn, replyMeta);

					URI finalUrl = proxyUrl;
					if (displayUnitQueryParam.isPresent()) {
						finalUrl = RestClientHelper.appendDisplayUnit(proxyUrl, displayUnitQueryParam.orElseThrow());
					}

					return getClient()
						.target(finalUrl)
						.request()
						.headers(headers)
						.rx().get().toCompletableFuture();
			});

	}

	/**
	 * Asynchronously make an HTTP GET call.
	 * <p>
	 */
	@SuppressWarnings("unchecked")
	@Override
	public CompletableFuture<Response> httpGETAsyncAsPerReplyMeta(WebServiceContextBase ctx, ReplyMessageMeta<ReplyTo> replyMeta, URI url, Service service) {
		final AttributePrincipal ap  = (AttributePrincipal) ctx.ctxGetOrThrow("attributePrincipal");
		final MultivaluedMap<String, Object> headersIn = (MultivaluedMap<String, Object>) ctx.ctxGetOrThrow("sourceReqHeaders");
		// The display unit is optional and is read as an Optional, unlike the two required entries
		// above.
		final Optional<String> dispUnit = ctx.ctxGetSafe("displayUnitQueryParam");

		return wsCallerWithCookieManagement.callHttpEndpointAsync(
			service,
			cookies -> httpGETAsyncAsPerReplyMetaWithCookie(replyMeta, url, headersIn, cookies, dispUnit),
			() -> httpGETAsyncAsPerReplyMeta(replyMeta, url, ap, headersIn, dispUnit),
			defaultExecService);
	}
}
