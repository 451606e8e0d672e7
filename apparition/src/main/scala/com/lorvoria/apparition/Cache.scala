package com.lorvoria.apparition

import scalaz.concurrent.Future

/*
 * A key/value store that does not guarantee that a generated value will be stored for the given key.
 */
trait Cache[K, V] {
  /**
   * The value is not guaranteed to be stored afterwards, so use the returned future rather than
   * reading it back.
   */
  def put(key: K, genValue: Future[V]): Future[V]

  def get(key: K): Future[Option[V]]

  def remove(key: K): Future[Boolean]
}
