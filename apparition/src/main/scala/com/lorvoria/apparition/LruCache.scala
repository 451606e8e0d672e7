/*
 * Declares an LRU store whose put takes a generated Future value while its lookups are
 * synchronous, plus a factory that picks an implementation from the expiry settings.
 */
package com.lorvoria.apparition

import scala.collection.immutable.Set
import scala.concurrent.duration.Duration
import scalaz.concurrent.Future

trait LruCache[K, V] {
  def put(key: K, genValue: Future[V]): Future[V]
  def get(key: K): Option[V]
  def remove(key: K): Option[V]
  def clear(): Unit
  def keys: Set[K]
  def ascendingKeys(limit: Option[Int] = None): Iterator[K]
  def size: Int
}

object LruCache {
  /** Construct an `LruCache` using the provided parameters. */
  def apply[K, V, C](validate: V => Option[C],
                     normalize: C => V,
                     maxCapacity: Int = 500, initialCapacity: Int = 16,
                     timeToLive: Duration = Duration.Inf, timeToIdle: Duration = Duration.Inf): LruCache[K, V] = (timeToLive.isFinite, timeToIdle.isFinite) match {
    // With both durations infinite, as by default, nothing expires and SimpleLruCache is built. A
    // finite value for either duration selects ExpiringLruCache.
    case (false, false) => new SimpleLruCache(validate, normalize, maxCapacity, initialCapacity)
    case _ => new ExpiringLruCache(validate, normalize, maxCapacity, initialCapacity, timeToLive, timeToIdle)
  }
}
