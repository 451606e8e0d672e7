/*
 * Serves embed lookups for a URL, a max width and a Crumb, returning either a NaviError or an
 * IFramelyPlus. embed goes through embedCache, keyed by the whole triple. On a miss, cacheCall
 * runs Embed.embed in EmbedM with the pair (embedConfig, httpClient) and converts any EmbedError
 * through marshalEmbedError. The mixing class supplies log, the three configs and httpClient;
 * embedCache is lazy, so cacheConfig and log are read only on first use.
 */
package com.lorvoria.navi
package service

import com.lorvoria.diamond.service.OnPremService
import com.lorvoria.httpdiddy.{HttpClient, HttpConfig}
import com.lorvoria.navi.data.CacheConfig
import com.lorvoria.navi.embed._
import uri._
import com.lorvoria.navi.request.Crumb
import com.lorvoria.navi.response.NaviError
import com.lorvoria.transfusion.IFramelyPlus

import scalaz.\/
import scalaz.syntax.either._
import scalaz.concurrent.Future

trait Embedding extends OnPremService {
  val log: akka.event.LoggingAdapter
  def embedConfig: EmbedConfig
  def cacheConfig: CacheConfig
  def httpConfig: HttpConfig

  // Only successful embeds are kept in the cache
  lazy val embedCache: ResultCache[(String, String, Crumb), NaviError \/ IFramelyPlus, IFramelyPlus] =
    // validate keeps only right values as the stored IFramelyPlus, and normalize wraps a stored
    // value back as a right, so a hit looks like a fresh success.
    new ResultCache[(String, String, Crumb), NaviError \/ IFramelyPlus, IFramelyPlus](cacheConfig, log, _.toOption, (_: IFramelyPlus).right[NaviError])

  val httpClient: HttpClient

  def embed(url: String, maxWidth: String, crumb: Crumb): Future[NaviError \/ IFramelyPlus] =
    // Tupling cacheCall makes the cache key and the arguments the same triple, so one URL
    // requested with two widths gives two entries.
    embedCache.cachedAction(cacheCall _ tupled)((url, maxWidth, crumb))

  private def cacheCall(url: String, maxWidth: String, crumb: Crumb): Future[NaviError \/ IFramelyPlus] =
    EmbedM.runEmbedM(Embed.embed(url, maxWidth, crumb))((embedConfig, httpClient)).map(_.leftMap(e => marshalEmbedError(e)))

  /**
   * Codes count within each kind: upstream 1 to 3, user 1 to 5, not found 1 to 2; both scheme
   * failures share user code 4.
   */
  def marshalEmbedError(e: EmbedError): NaviError = e match {
    case EmbedUpstreamConnectionFailure(t) =>
      log.error(t, s"There was an error connecting to the upstream resource.")
      NaviError.upstreamError(1, "Upstream Connection Issue")

    case EmbedUpstreamNotOk(code, status) =>
      val m = s"Upstream resource returned non-2xx response. Code: $code Msg: $status"
      log.error(m)
      NaviError.upstreamError(2, m)

    case EmbedUnmarshalError(s, history) =>
      val m = s"The JSON response of the upstream resource could not be decoded. Msg: $s Context: $history"
      log.error(m)
      NaviError.upstreamError(3, m)

    case EmbedInvalidUri(m) =>
      val (sc, msg) = m match {
        case SafeUriParseException(_) => 1 -> s"URL failed to parse as a valid URI"
        case SafeUriRelative(u) => 2 -> s"URL was relative: $u"
        case SafeUriEmpty => 3 -> s"URL was empty"
        case SafeUriWarningScheme(s) => 4 -> s"URL must be http or https. Got scheme $s"
        case SafeUriInvalidScheme(s) => 4 -> s"URL must be http or https. Got scheme $s"
      }
      log.debug(s"Client provided invalid URL for embedding: $msg")
      NaviError.userError(sc, msg)

    case EmbedNotFound(u) =>
      val msg = s"The uri $u was not found"
      log.debug(msg)
      NaviError.notFound(1, msg)

    case EmbedInvalidMaxWidth(m) =>
      val msg = s"Invalid Max Width: $m"
      log.debug(msg)
      NaviError.userError(5, msg)

    case EmbedFallbackConnectionError(t) =>
      val msg = s"Fallback connection failed. Probably a NotFound!"
      log.info(msg, t)
      NaviError.notFound(2, msg)
  }

}
