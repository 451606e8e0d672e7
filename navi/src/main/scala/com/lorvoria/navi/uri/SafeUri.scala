package com.lorvoria.navi
package uri

import com.lorvoria.transfusion.data.NonEmptyString
import java.net.URI

import scalaz._, Scalaz._

/**
 * This module implements whitelisting for URIs. Only allow absolute URIs whose scheme is one of `validSchemes`; URIs with one of `warningSchemes` are rejected with their own error.
 * This API is designed so you can perform all your filtering work in one spot; either parse a `String` or pass a `URI` and get a `SafeUri` or an explanation of why the given `String`/`URI` is invalid. Then all your other code can accept `SafeUri` instead of `URI` and not need any additional validation.
 */
sealed trait SafeUriError
final case class SafeUriParseException(t: Throwable) extends SafeUriError
case object SafeUriEmpty extends SafeUriError
final case class SafeUriRelative(u: URI) extends SafeUriError
final case class SafeUriWarningScheme(s: String) extends SafeUriError
final case class SafeUriInvalidScheme(s: String) extends SafeUriError

/**
 * Abstract so no apply or copy exists; the only instances are the anonymous subclasses built in
 * fromUri, which have passed every check.
 */
sealed abstract case class SafeUri(u: URI) {
  def toNonEmptyString: NonEmptyString =
    // Cannot throw, because fromUri rejects URIs whose string form is empty.
    NonEmptyString.unsafeNonEmptyString(u.toString)
}

object SafeUri {
  def parseUri(uriString: String): SafeUriError \/ SafeUri = \/.fromTryCatchNonFatal {
      new URI(uriString)
    } leftMap (SafeUriParseException(_)) flatMap (fromUri(_))

  def fromUri(u: URI): SafeUriError \/ SafeUri =
    // The empty check runs first so an empty URI, which is also not absolute, reports SafeUriEmpty
    // instead of SafeUriRelative.
    \/.right[SafeUriError, URI](u)
      .ensure(SafeUriEmpty)(!_.toString.isEmpty)
      .flatMap(filterRelative)
      .flatMap(filterScheme)
      .map(uri => new SafeUri(uri) {})

  private def filterRelative(u: URI): SafeUriError \/ URI =
    if (u.isAbsolute)
      \/-(u)
    else
      \/.left(SafeUriRelative(u))

  private val validSchemes: List[String] = List("http", "https")
  private val warningSchemes: List[String] = List("chrome", "chrome-extension", "data", "dns", "ftp", "git", "mailto", "magnet", "smtp")

  private def filterScheme(uri: URI): SafeUriError \/ URI = {
    val scheme = uri.getScheme
    // Schemes are matched exactly, so "HTTP" is rejected as invalid.
    if (validSchemes.contains(scheme))
      \/-(uri)
    else if (warningSchemes.contains(scheme))
      -\/(SafeUriWarningScheme(scheme))
    else
      -\/(SafeUriInvalidScheme(scheme))
  }
}
