/*
 * Two thread-safe LRU caches built on ConcurrentLinkedHashMap that store a validated form C of
 * each value and return normalize applied to it on reads. put maps a future value through
 * validate, returns values that fail without caching them, and uses putIfAbsent so the first
 * stored value for a key wins. ExpiringLruCache wraps each stored value in an Entry with creation
 * and last-access times, checks them on get and remove, and drops dead entries during get.
 */
package com.lorvoria.apparition

import com.github.nscala_time.time.Imports._
import com.github.nscala_time.time.RichDateTime

import alien.Scalaz._
import scala.concurrent.duration.Duration
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap
import scala.collection.JavaConverters._

final class SimpleLruCache[K, V, C](validate: V => Option[C], normalize: C => V, maxCapacity: Int, initialCapacity: Int) extends LruCache[K, V] {
  require(maxCapacity >= 0, "maxCapacity must not be negative")
  require(initialCapacity <= maxCapacity, "initialCapacity must be <= maxCapacity")

  /**
   * Holds C rather than V, so get and remove convert back with normalize; the map evicts least
   * recently used keys once maxCapacity is exceeded.
   */
  private[apparition] val store = {
    new ConcurrentLinkedHashMap.Builder[K, C]
      .initialCapacity(initialCapacity)
      .maximumWeightedCapacity(maxCapacity)
      .build()
  }

  def get(key: K) =
    Option(store get key).map(normalize)

  def put(key: K, genValue: scalaz.concurrent.Future[V]) = {
    def attemptCache = genValue map {v =>
      // Values that fail validation are returned but not cached. If another put got there first,
      // its cached value wins over v.
      validate(v).fold(v)(
        c => Option(store.putIfAbsent(key, c)).fold(v)(normalize)
      )
    }

    ifNoneDo(attemptCache)(get(key))
  }

  def remove(key: K) =
    Option(store remove key) map normalize

  def clear() = store.clear()

  def keys = (store.keySet(): java.util.Set[K]).asScala.toSet

  /**
   * Keys run from least to most recently used, and a limit caps how many are taken.
   */
  def ascendingKeys(limit: Option[Int] = None) =
    limit.map(store.ascendingKeySetWithLimit _).getOrElse(store.ascendingKeySet).iterator.asScala

  def size = store.size
}

final class ExpiringLruCache[K, V, C](validate: V => Option[C], normalize: C => V, maxCapacity: Int, initialCapacity: Int,
                                      timeToLive: Duration, timeToIdle: Duration) extends LruCache[K, V] {

  // The ordering is checked only when both durations are finite.
  require(!timeToLive.isFinite() || !timeToIdle.isFinite() || timeToLive > timeToIdle, s"timeToLive($timeToLive) must be greater than timeToIdle($timeToIdle)")

  private[apparition] val store =
    new ConcurrentLinkedHashMap.Builder[K, Entry[C]]
      .initialCapacity(initialCapacity)
      .maximumWeightedCapacity(maxCapacity)
      .build()

  /**
   * A dead entry is removed only if the key still maps to that same Entry. If another thread
   * replaced it meanwhile, remove fails and the lookup retries on the new mapping. A live hit
   * refreshes lastAccessed, which extends its idle window.
   */
  @scala.annotation.tailrec
  def get(key: K): Option[V] = {
    val entry = store get key
    if (entry eq null) {
      None
    } else if (isAlive(entry)) {
      entry.refresh()
      Some(normalize(entry.value))
    } else if (store.remove(key, entry)) {
      None
    } else {
      get(key)
    }
  }

  def put(key: K, genValue: scalaz.concurrent.Future[V]) = {
    def attemptCache = genValue map {v =>
      // An existing entry is kept even if it has expired; putIfAbsent does not replace it.
      validate(v).fold(v)(
        c => Option(store.putIfAbsent(key, new Entry(c))).map(_.value).fold(v)(normalize)
      )
    }

    ifNoneDo(attemptCache)(get(key))
  }

  def remove(key: K) =
    store remove key match {
      case entry if entry eq null => None
      // An expired entry is still removed but reported as absent.
      case entry if isAlive(entry) => Some(normalize(entry.value))
      case _ => None
    }

  def clear() = store.clear()

  def keys = (store.keySet(): java.util.Set[K]).asScala.toSet

  def ascendingKeys(limit: Option[Int] = None) =
    limit.map(store.ascendingKeySetWithLimit _).getOrElse(store.ascendingKeySet).iterator.asScala

  def size = store.size

  /* Determines if the given entry is alive. */
  private def isAlive(entry: Entry[C]) = {
    // Both limits must hold. With timeToLive 60s and timeToIdle 20s, an entry created 30s ago and
    // last read 25s ago is dead from idleness. An infinite duration turns its check off.
    val now = DateTime.now
    (!timeToLive.isFinite || (entry.created + timeToLive.toJodaDuration).isAfter(now)) &&
    (!timeToIdle.isFinite || (entry.lastAccessed + timeToIdle.toJodaDuration).isAfter(now))
  }
}

/**
 * The fields are volatile so a refresh on one thread is visible to isAlive on others.
 */
private[apparition] class Entry[T](val value: T) {

  @volatile
  var created: RichDateTime = DateTime.now

  @volatile
  var lastAccessed: RichDateTime = DateTime.now

  def refresh() {
    lastAccessed = DateTime.now
  }

  override def toString() = value.toString
}
