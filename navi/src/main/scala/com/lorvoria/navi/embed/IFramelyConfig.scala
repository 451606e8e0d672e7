/*
 * Reads the iframely embed settings from configuration into an optional IFramelyConfig, and builds
 * request URIs against its base URL. Loading yields None when the enabled flag is false; otherwise
 * the base URL and API key are validated together.
 */
package com.lorvoria
package navi
package embed

import com.lorvoria.navi.uri.{SafeUriError, SafeUri}
import com.lorvoria.newton.Newton
import com.lorvoria.newton.Newton.Fig
import com.typesafe.config.ConfigException
import scalaz.{NonEmptyList, \/-}
import scalaz.syntax.applicative._

final case class IFramelyConfig(baseUrl: SafeUri, apiKey: String) {
  import org.apache.http.client.utils.URIBuilder

  /**
   * setParameter replaces any same-named query parameter already in baseUrl; for example, maxWidth
   * 640 adds maxwidth=640 beside api_key and url.
   */
  def mkIFramelyURI(urlToFramify: SafeUri, maxWidth: Int) =
    new URIBuilder(baseUrl.u)
      .setParameter("api_key", apiKey)
      .setParameter("url", urlToFramify.u.toString)
      .setParameter("maxwidth", maxWidth.toString).build
}

object IFramelyConfig {
  import scalaz.syntax.std.option._

  def load(config: Newton): Fig[Option[IFramelyConfig]] = {
    val enabled = config getBoolean "lorvoria.embed.iframely.enabled"
    val apiKey: Fig[String] = config getString "lorvoria.embed.iframely.api-key"
    // Only built (and validated) when the integration is enabled
    lazy val cfg: Fig[IFramelyConfig] = (loadBaseUrl(config) |@| apiKey)(IFramelyConfig.apply)
    // A false flag yields None even if base-url or api-key is missing or invalid, because cfg is
    // never forced; a failed flag read fails the whole load.
    enabled disjunctioned (_ flatMap {
      case true => cfg.disjunction map (_.some)
      case false => \/-(None)
    })
  }

  val baseUrlLoc = "lorvoria.embed.iframely.base-url"

  def loadBaseUrl(config: Newton): Fig[SafeUri] = {
    val baseUrl: Fig[String] = config getString baseUrlLoc

    baseUrl disjunctioned (_ flatMap {
      (ustr: String) =>
      // Any parse failure becomes one WrongType ConfigException at baseUrlLoc.
      SafeUri.parseUri(ustr) leftMap {
        e: SafeUriError =>
          NonEmptyList(safeUriErrorToConfigException(ustr, config)(e))
      }
    })
  }

  private def safeUriErrorToConfigException(ustr: String, config: Newton)(e: SafeUriError): ConfigException = {
    val _ = e
    new ConfigException.WrongType(config.config.origin(), baseUrlLoc, "Valid URI", "Invalid URI")
  }

}
