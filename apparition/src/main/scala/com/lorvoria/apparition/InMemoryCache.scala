/*
 * Adapts a synchronous LruCache to the Future-based Cache. put is passed through, get and remove
 * answer at once, and remove reports whether an entry was removed.
 */
package com.lorvoria.apparition

import scalaz.concurrent.Future

class InMemoryCache[K, V](lruCache: LruCache[K, V]) extends Cache[K, V] {
  override def put(key: K, genValue: Future[V]): Future[V] = lruCache.put(key, genValue)

  override def get(key: K): Future[Option[V]] = Future.now(lruCache.get(key))

  override def remove(key: K): Future[Boolean] = Future.now(lruCache.remove(key).nonEmpty)
}

object InMemoryCache {
  def apply[K, V](lruCache: LruCache[K, V]): Cache[K, V] = new InMemoryCache(lruCache)
}
