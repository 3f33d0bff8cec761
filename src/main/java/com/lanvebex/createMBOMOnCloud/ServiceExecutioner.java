/*
 * Collects input items, serializes them as one JSON array with Jackson, and POSTs them
 * asynchronously through the JAX-RS client's reactive invoker to a URL that may first be extended
 * with a ticket, or a ticket and tenant. The builder-style methods change shared state (items,
 * serviceURL, headers) and return this, so they must all run before invoke. The no-argument invoke
 * hands back the raw Response. The typed invoke reads the body and deserializes it into a HashMap
 * with the given key and value classes. Serialization errors come back as a failed future instead
 * of being thrown.
 */
package com.lanvebex.createMBOMOnCloud;

import com.lanvebex.restWebServicesBase.RestClientHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * A simple OO-oriented client library to handle calling rest services exposed by 3DSPACE's RestWebServices project. <br />
 * This class accepts services that takes in list as input and computes a map from each input to output as output. <br />
 */
public class ServiceExecutioner<U, V>
{
	private final ObjectMapper objectMapper;
	private final Client client;
	/**
	 * Items only accumulate; nothing clears them, so calling invoke again posts every item added
	 * so far.
	 */
	private List<U> items;
	/**
	 * Rewritten by withTicket and withTicketAndTenant from its current value, so each call builds
	 * on whatever earlier calls already appended.
	 */
	private String serviceURL;
	/**
	 * Sent with every request; filled only through havingHeaders.
	 */
	private MultivaluedMap<String, Object> headers;
	
	public ServiceExecutioner(String mainServiceWithParameterPaths, ObjectMapper objectMapper, Client client)
	{
		this.serviceURL = mainServiceWithParameterPaths;
		items = new ArrayList<U>();
		headers = new MultivaluedHashMap<String, Object>();
		this.objectMapper = objectMapper;
		this.client = client;
	}
	
	private ObjectMapper getObjectMapper()
	{
		return objectMapper;
	}
	
	private Client getClient()
	{
		return client;
	}

	/**
	 * Returns this so calls can be chained; a null item is stored and serialized as a JSON null
	 * element.
	 */
	public ServiceExecutioner<U, V> addItem(U item)
	{
		items.add(item);
		return this;
	}

	public ServiceExecutioner<U, V> addItems(List<U> itemsParam)
	{
		// Throws NullPointerException when itemsParam is null, because ArrayList.addAll
		// dereferences it.
		items.addAll(itemsParam);
		return this;
	}

	public ServiceExecutioner<U, V> withTicket(String casTicket)
	{
		// A null ticket leaves the URL untouched instead of failing, so callers can pass an
		// optional ticket.
		if (casTicket != null) {
			serviceURL = RestClientHelper.appendProxyTicket(serviceURL, casTicket);
		}
		return this;
	}
	
	public ServiceExecutioner<U, V> withTicketAndTenant(String casTicket, String tenant)
	{
		// Both values must be non-null; if either is null, nothing is appended, not even the
		// ticket alone.
		if (casTicket != null && tenant != null) {
			serviceURL = RestClientHelper.appendProxyTicketAndTenant(serviceURL, casTicket, tenant);
		}
		return this;
	}
	
	public ServiceExecutioner<U, V> havingHeaders(MultivaluedMap<String, Object> newHeaders)
	{
		// This is Map.putAll, so a key already present gets the new value list in place of its old
		// one; values are not added to it.
		headers.putAll(newHeaders);
		return this;
	}

	public CompletableFuture<Response> invoke()
	{
		// Validate if the request can be raised to the server
		Objects.requireNonNull(this.serviceURL);
		// These checks throw synchronously instead of returning a failed future; serviceURL is
		// null only when the constructor received null.
		Objects.requireNonNull(this.headers);

		String jsonInput;
		try {
			// An empty item list serializes to "[]", so the request is still sent.
			jsonInput = getObjectMapper().writeValueAsString(this.items);
		} catch (JsonProcessingException e) {
			return CompletableFuture.failedFuture(e);
		}

		// rx() returns a CompletionStage; it is converted so callers can use the CompletableFuture
		// API.
		return this.getClient().target(this.serviceURL)
				.request(MediaType.APPLICATION_JSON)
				.headers(headers)
				.rx()
				.post(Entity.json(jsonInput))
				.toCompletableFuture();
	}

	public CompletableFuture<Map<U, V>> invoke(Class<U> keyType, Class<? extends V> valueType)
	{
		// Validate if the request can be raised to the server
		Objects.requireNonNull(this.serviceURL);
		Objects.requireNonNull(this.headers);

		String jsonInput;
		try {
			jsonInput = getObjectMapper().writeValueAsString(this.items);
		} catch (JsonProcessingException e) {
			return CompletableFuture.failedFuture(e);
		}

		return this.getClient().target(this.serviceURL)
				.request(MediaType.APPLICATION_JSON)
				.headers(headers)
				.rx()
				.post(Entity.json(jsonInput))
				.toCompletableFuture()
				.thenApply(response -> {
					// The response status is not inspected, so any body, including an error body,
					// goes to the JSON parser.
					String bodyString = response.readEntity(String.class);

					ObjectMapper mapper = getObjectMapper();
					TypeFactory tf = mapper.getTypeFactory();
					// Builds the generic type at runtime because the class literals alone lose the
					// type arguments; with String and Integer, the body {"a":1} becomes a HashMap
					// with "a" mapped to 1.
					MapLikeType targetType = tf.constructMapLikeType(HashMap.class, keyType, valueType);
					try {
						return mapper.readValue(bodyString, targetType);
					} catch (IOException e) {
						// Rethrown unchecked because a thenApply function cannot throw
						// IOException; the returned future then completes exceptionally.
						throw new RuntimeException(e);
					}
				});
	}

}
