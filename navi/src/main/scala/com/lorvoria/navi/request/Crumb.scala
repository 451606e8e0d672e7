/*
 * Records the host and cookies of an incoming spray request so they can be attached to later
 * outgoing requests aimed at that same host.
 */
package com.lorvoria.navi
package request

import spray.http.HttpRequest
import scalaz._, Scalaz._

import java.net.URI
import com.lorvoria.httpdiddy.Request

import org.apache.http.cookie.{Cookie => HttpCookie}
import org.apache.http.impl.cookie.BasicClientCookie

final case class Crumb(host: String, cookies: List[HttpCookie]) {
  def maybeAddCookie(uri: URI, req: Request): Request =
    // Hosts must match exactly, so subdomains get no cookies.
    if(uri.getHost != host) req
    else req |> (r => Request addCookies (cookies, r))
}
object Crumb {
  def apply(req: HttpRequest): Crumb = Crumb(
    req.uri.authority.host.address
  , req.cookies map (cookie => new BasicClientCookie(cookie.name, cookie.content))
  )
}
