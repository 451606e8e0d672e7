/*
 * Caches futures of results keyed by I, built on an LruCache sized and timed from CacheConfig and
 * wrapped by InMemoryCache. cachedAction hands the computed future to put; clear and keys act on
 * the LRU store directly.
 */
package com.lorvoria.navi
package service

import akka.event.LoggingAdapter

import com.lorvoria.apparition.{InMemoryCache, LruCache}
import com.lorvoria.navi.data.CacheConfig

import scalaz.concurrent.Future

final case class ResultCache[I, R, C](cacheConfig: CacheConfig, log: LoggingAdapter, validate: R => Option[C], normalize: C => R) {
  private val lruCache = {
    val capacity = cacheConfig.capacity
    val ttl = cacheConfig.timeToLive
    val tti = cacheConfig.timeToIdle
    LruCache[I, R, C](validate, normalize, capacity, capacity, ttl, tti)
  }
  private val cache = InMemoryCache(lruCache)

  def cachedAction(a: I => Future[R])(i: I): Future[R] =
    cache.put(i, a(i))

  def clear(): Unit = lruCache.clear()
  def keys(): scala.collection.Set[I] = lruCache.keys
  def retrieve(i: I): Future[Option[R]] = cache.get(i)
}
