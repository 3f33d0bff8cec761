package com.lanvebex.restWebServicesBase;

import com.lanvebex.restWebServicesBase.helpers.ReplyTo;
import com.lanvebex.restWebServicesBase.helpers.WebServiceRequestIds;
import com.lanvebex.restWebServicesBase.jmsHelper.ReplyMessageMeta;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

/**
 * Query parameters and headers that outgoing calls to 3DSpace carry. Each method returns a new URL
 * or header map and leaves its input untouched.
 */
public class RestClientHelper {

  public static final String TICKET_PARAM = "ticket";
  public static final String TENANT_PARAM = "tenant";
  public static final String DISPLAY_UNIT_PARAM = "displayUnit";

  public static final String CORRELATION_ID_HEADER = "X-MFN-Correlation-Id";
  public static final String REQUEST_ID_HEADER = "X-MFN-Request-Id";
  public static final String REPLY_QUEUE_HEADER = "X-MFN-Reply-Queue";
  public static final String REPLY_PROVIDER_HEADER = "X-MFN-Reply-Provider";
  public static final String REPLY_URL_HEADER = "X-MFN-Reply-Url";

  public static String appendProxyTicket(String url, String ticket) {
    return appendProxyTicket(URI.create(url), ticket).toString();
  }

  public static URI appendProxyTicket(URI uri, String ticket) {
    return UriBuilder.fromUri(uri).queryParam(TICKET_PARAM, ticket).build();
  }

  public static String appendProxyTicketAndTenant(String url, String ticket, String tenant) {
    return appendProxyTicketAndTenant(URI.create(url), ticket, tenant).toString();
  }

  public static URI appendProxyTicketAndTenant(URI uri, String ticket, String tenant) {
    return appendTenant(appendProxyTicket(uri, ticket), tenant);
  }

  /**
   * A null tenant leaves the URL as it is.
   */
  public static URI appendTenant(URI uri, String tenant) {
    return tenant == null ? uri : UriBuilder.fromUri(uri).queryParam(TENANT_PARAM, tenant).build();
  }

  public static URI appendDisplayUnit(URI uri, String displayUnit) {
    return UriBuilder.fromUri(uri).queryParam(DISPLAY_UNIT_PARAM, displayUnit).build();
  }

  /**
   * The source headers plus the correlation and request ids.
   */
  public static MultivaluedMap<String, Object> appendRequestIdsHeaders(MultivaluedMap<String, Object> headersIn,
      WebServiceRequestIds ids) {
    var headers = new MultivaluedHashMap<String, Object>(headersIn);
    headers.putSingle(CORRELATION_ID_HEADER, ids.correlationId());
    headers.putSingle(REQUEST_ID_HEADER, ids.requestId());
    return headers;
  }

  /**
   * The source headers plus the ids of the reply and where it is to be delivered: the queue and
   * its provider, or the reply URL.
   */
  public static MultivaluedMap<String, Object> appendReplyMetaHeaders(MultivaluedMap<String, Object> headersIn,
      ReplyMessageMeta<ReplyTo> replyMeta) {
    var headers = appendRequestIdsHeaders(headersIn,
        new WebServiceRequestIds(replyMeta.correlationId(), replyMeta.requestId()));
    var replyTo = replyMeta.replyTo();
    if (replyTo.isQueue()) {
      headers.putSingle(REPLY_QUEUE_HEADER, replyTo.queueName());
      headers.putSingle(REPLY_PROVIDER_HEADER, replyTo.provider());
    } else {
      headers.putSingle(REPLY_URL_HEADER, replyTo.url());
    }
    return headers;
  }
}
