package com.lanvebex.restWebServicesBase.helpers;

import com.lanvebex.restWebServicesBase.helpers.tuples.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Null-safe collection and future helpers.
 */
public class JavaUtils {

  /**
   * A function of three arguments, for parMap3.
   */
  @FunctionalInterface
  public interface TriFunction<A, B, C, R> {

    R apply(A a, B b, C c);
  }

  /**
   * Empty for a null or empty list, or a null first element.
   */
  public static <T> Optional<T> getFirstElementSafe(List<T> list) {
    return (list == null || list.isEmpty()) ? Optional.empty() : Optional.ofNullable(list.get(0));
  }

  /**
   * Throws IndexOutOfBoundsException on an empty list.
   */
  public static <T> T getLastElement(List<T> list) {
    return list.get(list.size() - 1);
  }

  /**
   * Empty for a null map, a missing key or a null value.
   */
  public static <V> Optional<V> getFromMap(Object key, Map<?, ? extends V> map) {
    return map == null ? Optional.empty() : Optional.ofNullable(map.get(key));
  }

  /**
   * Merge function that keeps the later value.
   */
  public static <V> V mergeTakeReplacement(V existing, V replacement) {
    return replacement;
  }

  /**
   * Waits for the three futures, which run concurrently, and combines their values.
   */
  public static <A, B, C, R> CompletableFuture<R> parMap3(CompletableFuture<A> fa,
      CompletableFuture<B> fb, CompletableFuture<C> fc, TriFunction<? super A, ? super B, ? super C, ? extends R> fn) {
    return CompletableFuture.allOf(fa, fb, fc).thenApply(v -> fn.apply(fa.join(), fb.join(), fc.join()));
  }

  /**
   * The entries of both maps in a map from the supplier; on a shared key the second map wins.
   */
  public static <K, V> Map<K, V> mergeMaps(Supplier<? extends Map<K, V>> mapSupplier, Map<? extends K, ? extends V> first,
      Map<? extends K, ? extends V> second) {
    Map<K, V> merged = mapSupplier.get();
    merged.putAll(first);
    merged.putAll(second);
    return merged;
  }

  public static <A, B> Tuple2<List<A>, List<B>> unzip(List<Tuple2<A, B>> pairs) {
    var as = new ArrayList<A>(pairs.size());
    var bs = new ArrayList<B>(pairs.size());
    for (var pair : pairs) {
      as.add(pair.v1());
      bs.add(pair.v2());
    }
    return Tuple2.of(as, bs);
  }

  /**
   * Consecutive chunks of at most chunkSize entries, in the map's iteration order. An empty map
   * gives no chunk.
   */
  public static <K, V> List<Map<K, V>> splitMapIntoChunks(int chunkSize, Map<K, V> map) {
    var chunks = new ArrayList<Map<K, V>>();
    Map<K, V> chunk = new LinkedHashMap<>();
    for (var entry : map.entrySet()) {
      chunk.put(entry.getKey(), entry.getValue());
      if (chunk.size() == chunkSize) {
        chunks.add(chunk);
        chunk = new LinkedHashMap<>();
      }
    }
    if (!chunk.isEmpty()) {
      chunks.add(chunk);
    }
    return chunks;
  }
}
