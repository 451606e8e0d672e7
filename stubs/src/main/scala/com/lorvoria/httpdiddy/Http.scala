// Replacement for httpdiddy (not served by any registry): a client over Apache HttpClient 4.5 with
// the members this project calls. Requests run on scalaz's default pool; a failed request gives
// -\/(throwable), never a failed future.
package com.lorvoria.httpdiddy

import java.io.InputStream
import java.net.URI
import javax.net.ssl.SSLException

import argonaut.{CursorHistory, DecodeJson, Parse}
import org.apache.http.{HttpEntity, HttpHost, HttpResponse}
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.{HttpGet, HttpHead, HttpRequestBase}
import org.apache.http.conn.ssl.{NoopHostnameVerifier, TrustAllStrategy}
import org.apache.http.cookie.Cookie
import org.apache.http.entity.{ByteArrayEntity, ContentType}
import org.apache.http.impl.client.{CloseableHttpClient, HttpClients}
import org.apache.http.ssl.SSLContexts
import org.apache.http.util.EntityUtils
import scalaz.{-\/, \/, \/-}
import scalaz.concurrent.Future

final class HttpClient(val client: CloseableHttpClient, val onError: Throwable => Unit)

object HttpClient {

  /**
   * Redirects are answered as they are, and cookies go out only when a request adds them. A server
   * that does not connect, or goes 10 s without sending, fails the request, so that it holds no
   * thread or connection for ever.
   */
  def apply(httpConfig: HttpConfig, proxyConfig: Option[ProxyConfig], onError: Throwable => Unit): HttpClient = {
    val timeoutMillis = 10000
    val builder = HttpClients.custom().disableRedirectHandling().disableCookieManagement()
      .setMaxConnPerRoute(20).setMaxConnTotal(100)
      .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis).build())
    proxyConfig.foreach(p => builder.setProxy(new HttpHost(p.host, p.port)))
    if (httpConfig.trustAllCert)
      builder.setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
        .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
    new HttpClient(builder.build(), onError)
  }

  /** Runs handler when a request fails on the server's certificate. */
  def onCertError(handler: => Unit): Throwable => Unit = {
    case _: SSLException => handler
    case _ => ()
  }
}

/**
 * @param limit at most this many bytes of the body are read into memory; None reads it all
 */
final case class Request(method: String, uri: URI, limit: Option[Int], closeConnectionAfter: Boolean, cookies: List[Cookie])

object Request {
  def get(uri: URI): Request = Request("GET", uri, None, closeConnectionAfter = false, Nil)

  def head(uri: URI): Request = Request("HEAD", uri, None, closeConnectionAfter = false, Nil)

  def limitResponse(limit: Int, closeConnectionAfter: Boolean): Request => Request =
    _.copy(limit = Some(limit), closeConnectionAfter = closeConnectionAfter)

  def addCookies(cookies: List[Cookie], request: Request): Request =
    request.copy(cookies = request.cookies ++ cookies)
}

object Http {

  def apply(client: HttpClient): Request => Future[Throwable \/ HttpResponse] = apply(client, _)

  def apply(client: HttpClient, request: Request): Future[Throwable \/ HttpResponse] = Future {
    val method: HttpRequestBase = if (request.method == "HEAD") new HttpHead(request.uri) else new HttpGet(request.uri)
    if (request.cookies.nonEmpty)
      method.setHeader("Cookie", request.cookies.map(c => c.getName + "=" + c.getValue).mkString("; "))
    \/.fromTryCatchNonFatal {
      val response = client.client.execute(method)
      try {
        // The body is kept in memory, so that it can be read after the connection is gone.
        Option(response.getEntity).foreach { entity =>
          val body = read(entity.getContent, request.limit.getOrElse(Int.MaxValue))
          val kept = new ByteArrayEntity(body, ContentType.get(entity))
          kept.setContentEncoding(entity.getContentEncoding)
          if (request.closeConnectionAfter) method.abort() else EntityUtils.consume(entity)
          response.setEntity(kept)
        }
        response
      } finally response.close()
    }.leftMap { t => client.onError(t); t }
  }

  private def read(in: InputStream, limit: Int): Array[Byte] = {
    val out = new java.io.ByteArrayOutputStream()
    val buffer = new Array[Byte](8192)
    var n = 0
    while (out.size < limit && { n = in.read(buffer, 0, math.min(buffer.length, limit - out.size)); n > 0 })
      out.write(buffer, 0, n)
    out.toByteArray
  }

  /** -\/(-\/(message)) when the body is no JSON, -\/(\/-((message, history))) when it does not decode. */
  def fromJsonBody[A: DecodeJson](entity: HttpEntity): (String \/ (String, CursorHistory)) \/ A =
    Parse.parse(EntityUtils.toString(entity, "UTF-8")) match {
      case Left(message) => -\/(-\/(message))
      case Right(json) => json.as[A].result.fold(e => -\/(\/-(e)), \/-(_))
    }
}
