/*
 * Turns a user-supplied URL and max width into an embed description, with each step run in EmbedM
 * so that parse, connection, status and decode failures become EmbedError values. embed parses
 * both inputs, takes the config and HTTP client from the EmbedM context, then lets doEmbedCall
 * pick a strategy: a custom plugin that matches the URL, else a configured iFramely service, else
 * fetching the page itself. The plugin and iFramely paths share defaultCall, which runs the
 * request through wrapPipeline and decodes a JSON body. The fallback path reads the raw response
 * by content type instead, and embed censors whichever result comes back.
 */
package com.lorvoria.navi.embed

import java.net.URI

import argonaut.DecodeJson
import com.lorvoria.navi.uri.SafeUri
import com.lorvoria.httpdiddy.HttpClient
import com.lorvoria.httpdiddy.Request
import com.lorvoria.httpdiddy.Request._
import com.lorvoria.navi.request.Crumb
import com.lorvoria.transfusion.{IFramely, UpstreamEmbed, Fallback, IFramelyPlus}
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.util.EntityUtils
import scalaz.{-\/, \/, \/-}
import scalaz.Scalaz._
import scalaz.concurrent.Future

object Embed {

  /** The default size of the buffer used to read input from upstream embed services into memory */  
  val defaultRequestLimit: Int = 1024 * 1024 // 1MB

  /** The size of the buffer used when attempting a fallback embed strategy */
  val smallRequestLimit: Int = 200 * 1024 // 200KB

  def uriParse(uri: String): EmbedM[SafeUri] =
    EmbedM.fromDisj(SafeUri.parseUri(uri).leftMap(EmbedError.invalidUri))

  def maxWidthParse(maxWidth: String): EmbedM[Int] =
    // Any text that does not parse as an Int, or parses to zero or less, becomes invalidMaxWidth;
    // for example "640" yields 640, while "0", "-5" and "abc" all fail.
    EmbedM.fromDisj(\/.fromTryCatchNonFatal(maxWidth.toInt).toOption.filter(_ > 0).toRightDisjunction(EmbedError.invalidMaxWidth(maxWidth)))

  def embed(uri: String, maxWidth: String, crumb: Crumb): EmbedM[IFramelyPlus] = for {
    u <- uriParse(uri)
    mw <- maxWidthParse(maxWidth)
    cc <- EmbedM.configClient
    ip <- doEmbedCall(cc, u, mw, crumb)
  } yield ip.censorAll

  private def doEmbedCall(configAndClient: (EmbedConfig, HttpClient), uri: SafeUri, maxWidth: Int, crumb: Crumb): EmbedM[IFramelyPlus] = {
    val (embedConfig, httpClient) = configAndClient
    // toOption.join collapses a failed match and a no-match into None, so a matchUrl error
    // silently moves on to iFramely or the fallback.
    embedConfig.customPlugins.matchUrl(uri.u).toOption.join.cata(
      some = doCustomPlugin(httpClient, uri, _, maxWidth, crumb)
    , none = embedConfig.iframelyConfig.cata(
        some = iFramelyEmbed(httpClient, uri, maxWidth)
      , none = fallbackEmbed(httpClient, uri, maxWidth, crumb)
      )
    )
  }

  private def doCustomPlugin(httpClient: HttpClient, uri: SafeUri, plugin: CustomPlugin, maxWidth: Int, crumb: Crumb): EmbedM[IFramelyPlus] = plugin match {
    case OEmbedPlugin(u) => customOEmbed(httpClient, uri, u, maxWidth, crumb)
  }

  private def customOEmbed(httpClient: HttpClient, uri: SafeUri, endpoint: URI, maxWidth: Int, crumb: Crumb): EmbedM[IFramelyPlus] = {
    val target: URI =
      // setParameter replaces any existing url, maxwidth or format query parameter already on the
      // configured endpoint instead of appending a duplicate.
      new URIBuilder(endpoint)
      .setParameter("url", uri.u.toString)
      .setParameter("maxwidth", maxWidth.toString)
      .setParameter("format", "json")
      .build()
    // The cookie decision is keyed on the plugin endpoint, not on the page being embedded.
    val request: Request = crumb.maybeAddCookie(target, Request.get(target))
    defaultCall[UpstreamEmbed, IFramelyPlus](httpClient, request, ensureOk(target), IFramelyPlus.fromUpstreamEmbed(uri.toNonEmptyString))
  }

  private def iFramelyEmbed(httpClient: HttpClient, uri: SafeUri, maxWidth: Int)(iFramelyConfig: IFramelyConfig): EmbedM[IFramelyPlus] = {
    val iFramelyUri: URI = iFramelyConfig.mkIFramelyURI(uri, maxWidth)
    defaultCall[IFramely, IFramelyPlus](httpClient, Request.get(iFramelyUri), ensureOk(iFramelyUri), i => IFramelyPlus.fromIFramely(i))
  }

  private def defaultCall[A: DecodeJson, B](httpClient: HttpClient, req: Request, validate: org.apache.http.HttpResponse => EmbedError \/ org.apache.http.HttpResponse, processOutput: A => B): EmbedM[B] = {
    val pipeline: Request => EmbedM[org.apache.http.HttpResponse] =
      wrapPipeline(
        com.lorvoria.httpdiddy.Http(httpClient)
      )(validate, handleUpstreamException)

    // The response is capped at defaultRequestLimit (1MB) before it is read; only a response that
    // passed the status check is decoded as A and then mapped by processOutput.
    pipeline(req |> limitResponse(defaultRequestLimit, true)).flatMap(hr => unmarshalEmbed[A](hr).map(or => processOutput(or)))

  }

  private def handleFallbackResponse(uri: SafeUri, r: org.apache.http.HttpResponse): IFramelyPlus = {
    // getLenient can return null when the entity has no content type; Option turns that into None,
    // which leads to the file fallback below.
    val ctOptStr: Option[String] = Option(ContentType.getLenient(r.getEntity)).map(_.getMimeType)
    val embedOpt: Option[IFramelyPlus] = {
      for {
        ct <- ctOptStr
        ip <- Fallback.fallbackEmbed(uri.toNonEmptyString, com.lorvoria.transfusion.iframelyplus.MimeType.fromString(ct), EntityUtils.toString(r.getEntity))
      } yield ip
    }
    // Used when the content type is missing or Fallback.fallbackEmbed gives nothing, so a 2xx
    // fallback response always yields some IFramelyPlus.
    embedOpt.getOrElse(Fallback.fileFallback(uri.toNonEmptyString, com.lorvoria.transfusion.data.SillyString.emptySS, scalaz.ISet.singleton( com.lorvoria.transfusion.iframelyplus.rel.FallbackRel)))
  }

  private def fallbackEmbed(httpClient: HttpClient, uri: SafeUri, maxWidth: Int, crumb: Crumb): EmbedM[IFramelyPlus] = {
    val pipeline: Request => EmbedM[org.apache.http.HttpResponse] =
      // Connection failures here map to fallbackConnectionError rather than
      // upstreamConnectionFailure, so callers can tell which path failed.
      wrapPipeline(com.lorvoria.httpdiddy.Http(httpClient))(ensureOk(uri.u), EmbedError.fallbackConnectionError)
    pipeline(crumb.maybeAddCookie(uri.u, Request.get(uri.u) |> limitResponse(smallRequestLimit, true))).map(hr => handleFallbackResponse(uri, hr))
  }

  private def unmarshalEmbed[A: DecodeJson](r: org.apache.http.HttpResponse): EmbedM[A] =
    EmbedM.fromDisj(com.lorvoria.httpdiddy.Http.fromJsonBody[A](r.getEntity).leftMap({
      // A left carries only a message; a right also carries a second value, passed on as some(h).
      case -\/(s) => EmbedError.unmarshalError(s, none)
      case \/-((s, h)) => EmbedError.unmarshalError(s, some(h))
    }))

  private def wrapPipeline(pipeline: Request => Future[Throwable \/ org.apache.http.HttpResponse])
                          (checkStatus: org.apache.http.HttpResponse => EmbedError \/ org.apache.http.HttpResponse,
                           handle: Throwable => EmbedError): Request => EmbedM[org.apache.http.HttpResponse] =
    r => {
      // The thrown-error handler runs first, and the status check applies only to a response that
      // actually arrived.
      EmbedM.fromFutureHandle(pipeline(r))(handle).flatMap[org.apache.http.HttpResponse](x => EmbedM.fromDisj(checkStatus(x)))
    }

  private def ensureOk(uri: URI)(r: org.apache.http.HttpResponse): EmbedError \/ org.apache.http.HttpResponse =
    r.getStatusLine.getStatusCode match {
      // 404 is matched before the 2xx range; any other code, such as 302 or 500, becomes
      // upstreamNotOk with the status line's reason phrase.
      case 404 => EmbedError.notFound(uri).left
      case ok if (200 to 299).contains(ok) => r.right
      case other => EmbedError.upstreamNotOk(other, r.getStatusLine.getReasonPhrase).left
    }

  private def handleUpstreamException(t: Throwable): EmbedError = EmbedError.upstreamConnectionFailure(t)
}
