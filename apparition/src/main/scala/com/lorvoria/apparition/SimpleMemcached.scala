/*
 * Caches values in Memcached under each key's Show rendering, storing the validated form C with a
 * fixed expiry and turning it back into V with normalize on reads. Blocking client calls run
 * inside scalaz Future.delay, and put only generates and writes after get reports a miss.
 */
package com.lorvoria.apparition

import java.util.concurrent.TimeUnit

import com.lorvoria.apparition.alien.Scalaz
import shade.memcached._

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.control.NonFatal
import scalaz.Show
import scalaz.concurrent.Future

final class SimpleMemcached[K, V, C](
  memcached: Memcached,
  validate: V => Option[C],
  normalize: C => V,
  expiryInSeconds: Int,
  onCacheSuccess: K => Unit,
  onCacheFailure: (K, Throwable) => Unit)
 (implicit ev: Show[K], codec: Codec[C]) extends Cache[K, V] {

  def get(key: K): Future[Option[V]] = Future.delay(try {
    Await.result(memcached.get[C](ev.shows(key)), Duration.Inf).map(normalize)
  } catch {
    case NonFatal(e) =>
      // A throwing callback is swallowed, so a read error still ends as a miss (None).
      try onCacheFailure(key, e) catch { case NonFatal(_) => }
      None
  })

  // On a miss, generates the value and stores it only if it validates; cache errors are reported, never raised.
  def put(key: K, genValue: Future[V]): Future[V] = get(key).flatMap((o: Option[V]) => Scalaz.ifNoneDo(genValue.flatMap(v => validate(v).fold(Future.now(v))(c => Future.delay {
    try {
      // Key text comes from Show, so two keys with the same rendering share one entry.
      Await.result(memcached.set(ev.shows(key), c, Duration.apply(expiryInSeconds, TimeUnit.SECONDS)), Duration.Inf)
      try onCacheSuccess(key) catch { case NonFatal(_) => }
    } catch {
      case NonFatal(e) =>
        try onCacheFailure(key, e) catch { case NonFatal(_) => }
    }
    v
  })))(o))

  /**
   * Unlike get and put, a failed delete is not caught here, so it reaches whoever runs the
   * returned Future.
   */
  def remove(key: K): Future[Boolean] = Future.delay(Await.result(memcached.delete(ev.shows(key)), Duration.Inf))
}

object SimpleMemcached {
  def apply[K, V, C](memcached: Memcached, validate: V => Option[C], normalize: C => V, expiryInSeconds: Int, onCacheSuccess: K => Unit, onCacheFailure: (K, Throwable) => Unit)(implicit ev: Show[K], codec: Codec[C]): Cache[K, V] =
    new SimpleMemcached(memcached, validate, normalize, expiryInSeconds, onCacheSuccess, onCacheFailure)
}
