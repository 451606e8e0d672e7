/*
 * Defines the embed monad stack: EmbedError failures over a Future that reads the EmbedConfig and
 * HttpClient pair, so callers never pass them explicitly.
 */
package com.lorvoria
package navi

import com.lorvoria.httpdiddy.HttpClient
import com.lorvoria.navi.embed._

import scalaz.concurrent.Future
import scalaz.{ReaderT, EitherT}

package object embed {
  type EmbedReaderT[M[_], A] = ReaderT[M, (EmbedConfig, HttpClient), A]
  type EmbedReaderM[A] = EmbedReaderT[Future, A]
  type EmbedT[M[_], A] = EitherT[M, EmbedError, A]
  type EmbedM[A] = EmbedT[EmbedReaderM, A]
}
