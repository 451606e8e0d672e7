/*
 * Defines the closed set of failures an embed lookup can report, with each case carrying its cause
 * (exception, status, URI, width text or decode message), and companion constructors that return
 * them typed as EmbedError.
 */
package com.lorvoria
package navi
package embed

import java.net.URI

import _root_.argonaut.CursorHistory
import com.lorvoria.navi.uri.SafeUriError

/**
 * Sealed, so a match over EmbedError is checked for exhaustiveness against the cases declared
 * here.
 */
sealed trait EmbedError

final case class EmbedUpstreamConnectionFailure(t: Throwable) extends EmbedError
final case class EmbedUpstreamNotOk(code: Int, status: String) extends EmbedError
final case class EmbedInvalidUri(e: SafeUriError) extends EmbedError
final case class EmbedInvalidMaxWidth(maxWidth: String) extends EmbedError
final case class EmbedUnmarshalError(s: String, history: Option[CursorHistory]) extends EmbedError
final case class EmbedNotFound(u: URI) extends EmbedError
final case class EmbedFallbackConnectionError(t: Throwable) extends EmbedError

object EmbedError {
  /**
   * Each factory widens its result to EmbedError, so type inference yields EmbedError rather than
   * the specific case class.
   */
  def upstreamConnectionFailure(t: Throwable): EmbedError =
    EmbedUpstreamConnectionFailure(t)

  def upstreamNotOk(code: Int, status: String): EmbedError =
    EmbedUpstreamNotOk(code, status)

  def invalidUri(e: SafeUriError): EmbedError =
    EmbedInvalidUri(e)

  def invalidMaxWidth(maxWidth: String): EmbedError =
    EmbedInvalidMaxWidth(maxWidth)

  def notFound(u: URI): EmbedError =
    EmbedNotFound(u)
  
  def fallbackConnectionError(t: Throwable): EmbedError =
    EmbedFallbackConnectionError(t)
  
  def unmarshalError(s: String, history: Option[CursorHistory]): EmbedError =
    EmbedUnmarshalError(s, history)
}
