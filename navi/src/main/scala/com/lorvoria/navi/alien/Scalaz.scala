/*
 * Helpers that lift an Option into an effect F, running a fallback effect only when the Option is
 * None.
 */
package com.lorvoria.navi.alien

import scalaz.{Applicative, Monad}
import scalaz.syntax.monad._
import scalaz.syntax.std.option._
import scala.language.higherKinds

object Scalaz {
  def ifNoneDo[F[_]: Applicative, A](fa: => F[A])(o: Option[A]): F[A] =
    o cata (_.pure[F], fa)

  def ifNoneDoM[F[_]: Monad, A](foa: F[Option[A]])(ifNoneFA: => F[A]): F[A] =
    foa flatMap (ifNoneDo(ifNoneFA))
}
