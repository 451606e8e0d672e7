package com.lorvoria.apparition.alien

object Scalaz {
  import scalaz._, syntax.monad._, syntax.std.option._

  /** Lifts the defined value of the option into F, falling back to the argument when it is not defined. */
  def ifNoneDo[F[_]: Applicative, A](fa: => F[A])(o: Option[A]): F[A] =
    // fa is by-name, so it is only evaluated when the option is empty.
    o.cata(_.pure[F], fa)

  /** Flattens the option in F context, moves the handling of the non-defined value to the argument. */
  def ifNoneDoM[F[_]: Monad, A](foa: F[Option[A]])(ifNoneFA: => F[A]): F[A] =
    foa flatMap (ifNoneDo(ifNoneFA))

}
