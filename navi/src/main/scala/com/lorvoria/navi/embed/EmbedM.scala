/*
 * Builds embed computations that read a config and HTTP client pair and yield a Future of
 * EmbedError or a result.
 */
package com.lorvoria
package navi
package embed

import com.lorvoria.httpdiddy.HttpClient

import scalaz.concurrent.Future
import scalaz._, Scalaz._

object EmbedM {
  def runEmbedM[A](m: EmbedM[A])(cc: (EmbedConfig, HttpClient)): Future[EmbedError \/ A] = m.run.run(cc)

  def apply[A](f: ((EmbedConfig, HttpClient)) => Future[EmbedError \/ A]): EmbedM[A] =
    EitherT[EmbedReaderM, EmbedError, A](Kleisli(f))

  def err[A](e: EmbedError): EmbedM[A] =
    fromDisj(-\/(e))

  def fromDisj[A](d: EmbedError \/ A): EmbedM[A] =
    EmbedM(_ => d.pure[Future])

  /**
   * Non-fatal exceptions thrown while evaluating a become handle's error.
   */
  def tryPure[A](a: => A)(handle: Throwable => EmbedError): EmbedM[A] =
    fromDisj(\/.fromTryCatchNonFatal(a).leftMap(handle))

  def configClient: EmbedM[(EmbedConfig, HttpClient)] =
    apply(cc => \/-(cc).pure[Future])

  /**
   * f is by-name, so its Future is built anew on each run.
   */
  def fromFutureHandle[A](f: => Future[Throwable \/ A])(handle: Throwable => EmbedError): EmbedM[A] =
    apply(_ => f.map(_.leftMap(handle)))
}
