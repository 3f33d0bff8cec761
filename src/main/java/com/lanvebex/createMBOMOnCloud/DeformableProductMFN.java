/*
 * Finds which of a set of product references are deformed, and which deformable product each one
 * was deformed from, using two POST calls to 3DSpace deformable navigation resources.
 * getDeformableProductForGivenProduct chains them: the isDeformed call returns one entry per
 * reference, and extractDeformedPrdPIDs keeps the references flagged true. Only if any remain is
 * getDeformedFromReferences called, and its entries become one info map per deformed product. Both
 * calls read the principal and the original request headers from the shared webServiceContext and
 * send through the helper's cookie-managed caller, which is offered either a cookie-based POST or
 * a proxy-ticket POST. Request failures and non-200 statuses become empty lists, so the chain then
 * ends in an empty map.
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.restWebServicesAppLogic.WebServiceContext4App;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.RestClientHelper;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.helpers.Utils;
import com.lanvebex.restWebServicesBase.mbomHelpers.DgtMfgPreferences;
import com.lanvebex.restWebServicesBase.serviceDiscovery.Service;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.space3dRequestor.IRestClientWithCasManager;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jasig.cas.client.authentication.AttributePrincipal;

public class DeformableProductMFN {

  private static final String CLASS_NAME = MethodHandles.lookup().lookupClass().getSimpleName();

  /**
   * DEFORMED_FROM and IS_DEFORMED are keys read from response entries; the next four are keys
   * written into each info map built by extractDeformablePrdMap.
   */
  public static final String DEFORMED_FROM = "deformedFrom";
  public static final String IS_DEFORMED = "isDeformed";
  public static final String DEFORMED_PRD_PID = "DeformedProductPID";
  public static final String DEFORMABLE_PRD_PID = "DeformableProductPID";
  public static final String DEFORMABLE_PRD_TITLE = "DeformableProductTitle";
  public static final String MFG_DEFORMED_TYPE = "MfgDeformedType";

  /**
   * These segments are joined after the 3DSpace base URL and "/resources", giving for example base
   * + /resources/product/navigation/deformable/isDeformed; UriBuilder.path keeps one slash between
   * segments.
   */
  private static final String DEFORMED_PATH_SEGMENT = "/product/navigation/deformable";
  private static final String ISDEFORMED_PATH_SEGMENT = "/isDeformed";
  private static final String GETDEFORMEDFROMREFERENCES_PATH_SEGMENT = "/getDeformedFromReferences";

  private final WebServiceContext4App webServiceContext;
  private final ServiceURLRegistry serviceURLRegistry;
  private final DgtMfgPreferences dgtMfgPreferences;
  private final LogContext logContext;
  private final IRestfulClientService restfulClientService;
  private final ExecutorService mngExecutorService;
  /**
   * Executor handed to the cookie-managed caller for both endpoint calls.
   */
  private final ExecutorService defaultExecService;
  private final IJsonbService jsonbService;
  /**
   * Supplies the user, the service credentials, proxy tickets and the cookie-managed caller.
   */
  private final IRestClientWithCasManager helper;

  public DeformableProductMFN(WebServiceContext4App webServiceContext,
      ServiceURLRegistry serviceURLRegistry, DgtMfgPreferences dgtMfgPreferences,
      IRestfulClientService restfulClientService, ExecutorService mngExecutorService,
      ExecutorService defaultExecService, IJsonbService jsonbService,
      IRestClientWithCasManager helper) {
    this.webServiceContext = webServiceContext;
    this.logContext = webServiceContext.getLogContext();
    this.serviceURLRegistry = serviceURLRegistry;
    this.dgtMfgPreferences = dgtMfgPreferences;
    this.restfulClientService = restfulClientService;
    this.mngExecutorService = mngExecutorService;
    this.defaultExecService = defaultExecService;
    this.jsonbService = jsonbService;
    this.helper = helper;
  }

  private Client getClient() {
    return restfulClientService.getClient();
  }

  private String getTenant() {
    return serviceURLRegistry.getTenant();
  }

  /**
   * Rebuilt from the registry's SPACE entry on each call; throws a RuntimeException when no base
   * URL is registered, and that exception surfaces from whichever request URI is being built.
   */
  private URI get3DSpaceBaseURI() {
    return serviceURLRegistry.getBaseURL(Service.SPACE).map(baseUrl -> URI.create(baseUrl))
        .orElseThrow(() -> new RuntimeException("Unable to get baseURL of 3dspace"));
  }

  private URI getIsDeformedURI() {
    return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources")
        .path(DEFORMED_PATH_SEGMENT).path(ISDEFORMED_PATH_SEGMENT).build();
  }

  private URI getDeformedFromReferencesURI() {
    return UriBuilder.fromUri(get3DSpaceBaseURI()).path("/resources")
        .path(DEFORMED_PATH_SEGMENT).path(GETDEFORMEDFROMREFERENCES_PATH_SEGMENT).build();
  }


  /**
   * Example: refs {A, B}; isDeformed returns [{reference: A, isDeformed: true}, {reference: B,
   * isDeformed: false}], so only [A] goes on. getDeformedFromReferences then returns [{reference:
   * A, deformedFrom: {reference: D, PLMEntity.V_Name: T}}], giving {A -> {DeformedProductPID: A,
   * DeformableProductPID: D, DeformableProductTitle: T, the two preferences, the leaf default
   * type}}.
   */
  public CompletableFuture<Map<String, Map<String, String>>> getDeformableProductForGivenProduct(
      Set<String> productRefs) {

    return getDeformedPrdResult(new ArrayList<>(productRefs))
        .thenApply(deformedPids -> extractDeformedPrdPIDs(deformedPids))
        .thenCompose(deformedPids -> {
          // Skips the second request when nothing is deformed, which includes the case where the
          // first request failed and yielded an empty list.
          if (!deformedPids.isEmpty()) {
            return getDeformablePrdResult(deformedPids)
                .thenApply(deformablePrds -> extractDeformablePrdMap(deformablePrds));
          }
          return CompletableFuture.completedFuture(Collections.emptyMap());
        });
  }

  private boolean isCloud() {
    return webServiceContext.isCloud();
  }

  /**
   * There are four cases: ticket and tenant adds both, ticket alone adds only the ticket, tenant
   * alone adds only the tenant, and neither returns uri unchanged. The tenant supplier is called
   * only when withTenant is true, and a null Optional throws NullPointerException at once.
   */
  private URI appendRequiredQueryParams(URI uri, Optional<String> proxyTicket, boolean withTenant,
      Supplier<String> tenantSupplier) {
    return Objects.requireNonNull(proxyTicket).map(ticket -> {
      if (withTenant) {
        return RestClientHelper.appendProxyTicketAndTenant(uri, ticket, tenantSupplier.get());
      }
      return RestClientHelper.appendProxyTicket(uri, ticket);
    }).orElseGet(() -> {
      if (withTenant) {
        return RestClientHelper.appendTenant(uri, tenantSupplier.get());
      }
      return uri;
    });
  }

  /**
   * Always adds the registry tenant to the URI. The headers are copied into a new
   * MultivaluedHashMap, and every given cookie is attached to the same builder before the reactive
   * POST.
   */
  private CompletableFuture<Response> httpPOSTAsyncWithCookie(
      URI uri, Service service, String body, MultivaluedMap<String, Object> headers,
      List<Cookie> cookies) {
    URI tenantUri = RestClientHelper.appendTenant(uri, getTenant());
    var headerMap = new MultivaluedHashMap<>(headers);
    final var builder = getClient().target(tenantUri)
        .request(MediaType.APPLICATION_JSON)
        .headers(headerMap);
    for (Cookie cookie : cookies) {
      builder.cookie(cookie);
    }
    return builder.rx()
        .post(Entity.json(body)).toCompletableFuture();
  }

  /**
   * Obtains a proxy ticket asynchronously for the user with the service credentials. Only when a
   * ticket is present are the ticket and the tenant appended; otherwise the POST goes to the bare
   * URI.
   */
  private CompletableFuture<Response> httpPOSTAsync(URI uri, Service service, String body,
      AttributePrincipal principal, MultivaluedMap<String, Object> headers) {
    var user = helper.getUser(principal);
    var serviceCredentials = helper.getOnBehalfPersistency().getServiceCredentials();
    return helper.authenticateAndGetProxyTicket(uri, serviceCredentials, user, principal)
        .thenCompose((Optional<String> proxyTicket) -> {
          URI proxiedUri = proxyTicket.map(
                  ticket -> RestClientHelper.appendProxyTicketAndTenant(uri, ticket, getTenant()))
              .orElse(uri);
          var headerMap = new MultivaluedHashMap<>(headers);

          return getClient().target(proxiedUri)
              .request(MediaType.APPLICATION_JSON)
              .headers(headerMap)
              .rx()
              .post(Entity.json(body)).toCompletableFuture();
        });

  }

  /**
   * The body, URI, principal and headers are resolved once before dispatch, so the cookie lambda
   * and the proxy-ticket supplier send the same request.
   */
  private CompletableFuture<Response> callIsDeformed(ProductPayloadDTO productPayloadDTO) {
    String jsonBody = jsonbService.getJsonb().toJson(productPayloadDTO);
    URI isDeformedPidUrl = getIsDeformedURI();
    AttributePrincipal principal = (AttributePrincipal) webServiceContext.ctxGetOrThrow(
        "attributePrincipal");
    MultivaluedMap<String, Object> headers = (MultivaluedMap<String, Object>) webServiceContext.ctxGetOrThrow(
        "sourceReqHeaders");

    return helper.getWebServiceCallerWithCookieManagement()
        .callHttpEndpointAsync(Service.SPACE,
            cookies -> httpPOSTAsyncWithCookie(isDeformedPidUrl, Service.SPACE, jsonBody, headers,
                cookies), () -> httpPOSTAsync(isDeformedPidUrl, Service.SPACE, jsonBody, principal,
                headers),
            defaultExecService);
  }


  /**
   * A 200 yields the "results" list, or an empty list when it is missing or not a list. Other
   * statuses also yield an empty list. An exception is logged and also yields an empty list.
   */
  private CompletableFuture<List<Map<String, Object>>> getDeformedPrdResult(
      List<String> references) {
    return callIsDeformed(new ProductPayloadDTO(references)).thenApply(response -> {
      if (response.getStatus() == 200) {
        var entity = response.readEntity(String.class);
        // Parses the body as a generic JSON object and takes "results" only if it is a list; its
        // elements are taken as maps without a check.
        List<Map<String, Object>> deformedPrdMapList =
            (JavaUtils.getFromMap("results",
                (Map<?, ?>) jsonbService.getJsonb().fromJson(entity, Map.class))
                .filter(o -> o instanceof List<?>)
                .map(o -> (List<Map<String, Object>>) o).orElseGet(ArrayList::new));

        logContext.printlnDebug(
            () -> "Deformed Map List: " + deformedPrdMapList);
        return deformedPrdMapList;

      } else {
        logContext.println("Failed Status: " + response.getStatus());
        // Closes the unread response on the non-200 path before returning.
        response.close();
        return Collections.<Map<String, Object>>emptyList();
      }
    }).exceptionally(ex -> {
      logContext.println("Failed With Exception: " + ex.getMessage());
      return Collections.<Map<String, Object>>emptyList();
    });
  }


  /**
   * Keeps only entries whose isDeformed value is Boolean true; a missing flag or a non-Boolean
   * such as the string "true" counts as false. The "reference" value is cast to String, so an
   * entry without one adds null.
   */
  private List<String> extractDeformedPrdPIDs(List<Map<String, Object>> deformedPrds) {
    var methodName = "extractDeformedPrdPIDs";
    logContext.println(Utils.getEnteringLog(CLASS_NAME,methodName));

    var pids = deformedPrds.stream()
        .filter(deformedPrd ->
            JavaUtils.getFromMap(IS_DEFORMED, deformedPrd)
                .filter(o -> o instanceof Boolean)
                .map(o -> (Boolean) o)
                .orElse(false))
        .map(map -> (String) map.get("reference"))
        .collect(Collectors.toCollection(ArrayList::new));

    logContext.println(Utils.getLeavingLog(CLASS_NAME,methodName));
    return pids;
  }

  /**
   * Same request shape as callIsDeformed, sent to the getDeformedFromReferences URI with the
   * deformed PIDs as the body.
   */
  private CompletableFuture<Response> callGetDeformedFromReferences(
      DeformedProductPayloadDTO jsonBodyDTO
  ) {
    String jsonBody = jsonbService.getJsonb().toJson(jsonBodyDTO);
    URI deformedFromUrl = getDeformedFromReferencesURI();
    AttributePrincipal principal = (AttributePrincipal) webServiceContext.ctxGetOrThrow(
        "attributePrincipal");
    MultivaluedMap<String, Object> headers = (MultivaluedMap<String, Object>) webServiceContext.ctxGetOrThrow(
        "sourceReqHeaders");

    return helper.getWebServiceCallerWithCookieManagement()
        .callHttpEndpointAsync(Service.SPACE,
            cookies -> httpPOSTAsyncWithCookie(deformedFromUrl, Service.SPACE, jsonBody, headers,
                cookies), () -> httpPOSTAsync(deformedFromUrl, Service.SPACE, jsonBody, principal,
                headers),
            defaultExecService);
  }


  /**
   * Status handling mirrors getDeformedPrdResult: empty list on a non-200 status or an
   * exception.
   */
  private CompletableFuture<List<Map<String, Object>>> getDeformablePrdResult(
      List<String> references) {
    return callGetDeformedFromReferences(new DeformedProductPayloadDTO(references)).thenApply(
        response -> {
          if (response.getStatus() == 200) {
            var entity = response.readEntity(String.class);
            List<Map<String, Object>> deformablePrdMapList =
                (JavaUtils.getFromMap("results",
                    (Map<?, ?>) jsonbService.getJsonb().fromJson(entity, Map.class))
                    .filter(o -> o instanceof List<?>)
                    .map(o -> (List<Map<String, Object>>) o).orElseGet(ArrayList::new));

            logContext.printlnDebug(
                () -> "Deformable Map List: " + deformablePrdMapList);
            return deformablePrdMapList;

          } else {
            logContext.println("Failed Status: " + response.getStatus());
            response.close();
            return Collections.<Map<String, Object>>emptyList();
          }
        }).exceptionally(ex -> {
      logContext.println("Failed With Exception: " + ex.getMessage());
      return Collections.<Map<String, Object>>emptyList();
    });
  }

  /**
   * Builds one info map for each entry whose deformedFrom value is a non-empty map, keyed by the
   * entry's own reference, and skips all other entries. When two entries share a reference, the
   * later one replaces the earlier one.
   */
  private Map<String, Map<String, String>> extractDeformablePrdMap(
      List<Map<String, Object>> deformablePrds) {
    var methodName = "extractDeformablePrdMap";
    logContext.println(Utils.getEnteringLog(CLASS_NAME,methodName));
    Map<String, Map<String, String>> deformablePrdMap = new HashMap<>();
    // Both preferences are read once per call, and the same two values are copied into every info
    // map.
    String allowSingleItem = dgtMfgPreferences.allowSingleItem();
    String newMfgItemType = dgtMfgPreferences.newMfgItemType();
    for (Map<String, Object> deformablePrd : deformablePrds) {
      String deformedPrdPid = (String) deformablePrd.get("reference");
      Map<?, ?> deformableInfo = JavaUtils.getFromMap(DEFORMED_FROM, deformablePrd)
          .filter(o -> o instanceof Map<?, ?>)
          .map(o -> (Map<?, ?>) o)
          .orElseGet(HashMap::new);
      if (!deformableInfo.isEmpty()) {
        // PID and title come from the nested object's "reference" and "PLMEntity.V_Name"; either
        // is null when absent.
        String deformablePrdPid = (String) deformableInfo.get("reference");
        String deformablePrdTitle = (String) deformableInfo.get("PLMEntity.V_Name");
        Map<String, String> info = new HashMap<>();
        info.put(DEFORMED_PRD_PID, deformedPrdPid);
        info.put(DEFORMABLE_PRD_PID, deformablePrdPid);
        info.put(DEFORMABLE_PRD_TITLE, deformablePrdTitle);
        info.put("AllowSingleItemArg",allowSingleItem);
        info.put("MfgItemTypePreference",newMfgItemType);
        // Every entry gets CreateMBOMConstants.leafDefaultType as its deformed type.
        info.put(MFG_DEFORMED_TYPE, CreateMBOMConstants.leafDefaultType);
        deformablePrdMap.put(deformedPrdPid, info);
      }

    }
    logContext.println(Utils.getLeavingLog(CLASS_NAME,methodName));
    return deformablePrdMap;

  }


  /**
   * Request body for isDeformed; JSON-B serializes the public field as {"references": [...]}, and
   * the no-arg constructor allows deserialization.
   */
  public static class ProductPayloadDTO {

    public List<String> references;

    public ProductPayloadDTO() {
    }

    public ProductPayloadDTO(List<String> references) {
      this.references = references;
    }
  }

  /**
   * Request body for getDeformedFromReferences, with the same single-field shape as
   * ProductPayloadDTO.
   */
  public static class DeformedProductPayloadDTO {

    public List<String> references;

    public DeformedProductPayloadDTO() {
    }

    public DeformedProductPayloadDTO(List<String> references) {
      this.references = references;
    }
  }

}
