/*
 * Implements Cache on a Memcached client, keying entries by the Show text of K and storing a
 * converted form C encoded by the implicit Transcoder. Writes go through validate (V to
 * Option[C]), and reads go back through normalize. put first reads the key, then passes that
 * result to ifNoneDo with a block that generates the value, stores it and reports to a callback.
 * Exceptions thrown by either callback are swallowed.
 */
package com.lorvoria.apparition

import com.lorvoria.apparition.alien.Scalaz._
import net.spy.memcached.MemcachedClient
import net.spy.memcached.transcoders.Transcoder

import scalaz.Show
import scalaz.concurrent.Future
import scala.util.control.NonFatal

/*
 * A cache backed by Memcached.
 */
final class ElasticMemcached[K, V, C](memcached: MemcachedClient,
                                      validate: V => Option[C],
                                      normalize: C => V,
                                      expiryInSeconds: Int,
                                      onCacheSuccess: K => Unit,
                                      onCacheFailure: (K, Throwable) => Unit)(implicit ev: Show[K], transcoder: Transcoder[C]) extends Cache[K, V] {

  def get(key: K) =
    Future.delay {
      try {
        // Option turns a null reply into None, so a missing key and a failed read, which is caught
        // below, both reach the caller as None.
        Option(memcached.get(implicitly[Show[K]].shows(key), implicitly[Transcoder[C]])).map(normalize)
      } catch {
        case NonFatal(e) =>
          try {
            onCacheFailure(key, e)
          } catch {
            case NonFatal(_) => ()
          }
          None
      }
    }

  def put(key: K, genValue: Future[V]): Future[V] =
    // The result of the set operation is ignored; a set can succeed or fail.
    get(key).flatMap(o => ifNoneDo {
      // If validate yields None, the generated value is returned as is and nothing is written.
      genValue.flatMap(v => validate(v).fold(Future.now(v))(c => Future.delay {
        try {
          // Blocking on the set's result makes a storage error appear here, where onCacheFailure
          // gets it; v is returned in either case.
          memcached.set(implicitly[Show[K]].shows(key), expiryInSeconds, c, implicitly[Transcoder[C]]).get
          try {
            onCacheSuccess(key)
          } catch {
            case NonFatal(_) => ()
          }
        } catch {
          case NonFatal(e) =>
            try {
              onCacheFailure(key, e)
            } catch {
              case NonFatal(_) => ()
            }
        }
        v
      }))
    }(o))

  def remove(key: K): Future[Boolean] =
    Future.delay(memcached.delete(implicitly[Show[K]].shows(key)).get()) // underlying remove returns Future[java.lang.Boolean]
}

object ElasticMemcached {
  def apply[K, V, C](memcached: MemcachedClient,
                     validate: V => Option[C],
                     normalize: C => V,
                     expiryInSeconds: Int,
                     onCacheSuccess: K => Unit,
                     onCacheFailure: (K, Throwable) => Unit)(implicit ev: Show[K], transcoder: Transcoder[C]): Cache[K, V] =
    new ElasticMemcached[K, V, C](memcached, validate, normalize, expiryInSeconds, onCacheSuccess, onCacheFailure)
}
