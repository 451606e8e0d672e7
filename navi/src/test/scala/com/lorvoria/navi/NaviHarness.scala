/*
 * NaviHarness boots NaviBoot with settings given as system properties and sends it requests by
 * asking its service actor. Upstream is a local HTTP server that answers the status registered for
 * each path and logs every request it gets. Tests register pages with page, point navi at url,
 * then compare requests with the expected log.
 */
package com.lorvoria.navi

import java.net.InetSocketAddress
import java.util.concurrent.{ConcurrentLinkedQueue, Executors}

import akka.pattern.ask
import akka.util.Timeout
import argonaut.{Json, Parse}
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import com.typesafe.config.ConfigFactory
import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._
import spray.http._

/** Boots navi as the servlet container does, with settings as system properties, and asks its service actor. */
object NaviHarness {

  def boot(settings: (String, String)*): NaviBoot = {
    // ConfigFactory caches the system-property overrides, so the cache is dropped after setting
    // them and again after clearing them; otherwise NaviBoot would read stale settings and later
    // boots would still see these. The finally runs even when NaviBoot throws.
    settings.foreach { case (k, v) => System.setProperty(k, v) }
    ConfigFactory.invalidateCaches()
    try new NaviBoot finally {
      settings.foreach(s => System.clearProperty(s._1))
      ConfigFactory.invalidateCaches()
    }
  }

  def run(navi: NaviBoot, request: HttpRequest): HttpResponse =
    // Waits at most 30 s; a reply that is not an HttpResponse fails mapTo, and so the Await.
    Await.result((navi.serviceActor ? request)(Timeout(30.seconds)).mapTo[HttpResponse], 30.seconds)

  def get(navi: NaviBoot, path: String, params: (String, String)*): HttpResponse =
    run(navi, HttpRequest(HttpMethods.GET, Uri("http://127.0.0.1" + path).withQuery(params: _*)))

  def json(response: HttpResponse): Json =
    Parse.parse(response.entity.asString).fold(e => throw new AssertionError(e + ": " + response.entity.asString), j => j)

  def field(json: Json, path: String*): Json =
    // With no path the json itself comes back; each missing field fails the test, naming the
    // object searched.
    path.foldLeft(json)((j, f) => j.field(f).getOrElse(throw new AssertionError(s"no $f in $json")))
}

/** A local HTTP server on 127.0.0.1 whose paths answer chosen statuses; it records what it is sent. */
class Upstream {
  final case class Page(status: Int, contentType: String, body: String, headStatus: Option[Int])

  /** "METHOD /path", followed by " Cookie: …" when one was sent. */
  val seen = new ConcurrentLinkedQueue[String]()
  private var pages = Map.empty[String, Page]
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.setExecutor(Executors.newCachedThreadPool())
  server.createContext("/", new HttpHandler {
    def handle(exchange: HttpExchange): Unit = {
      val method = exchange.getRequestMethod
      val path = exchange.getRequestURI.getPath
      seen.add(s"$method $path" + Option(exchange.getRequestHeaders.getFirst("Cookie")).fold("")(" Cookie: " + _))
      val page = pages.getOrElse(path, Page(404, "text/plain", "not found", None))
      val body = page.body.getBytes("UTF-8")
      exchange.getResponseHeaders.set("Content-Type", page.contentType)
      // In HttpServer a length of -1 sends no body, so HEAD gets only headers, with headStatus
      // when set; an empty GET body also uses -1, since 0 would mean a chunked body.
      if (method == "HEAD") exchange.sendResponseHeaders(page.headStatus.getOrElse(page.status), -1)
      else {
        exchange.sendResponseHeaders(page.status, if (body.isEmpty) -1 else body.length)
        exchange.getResponseBody.write(body)
      }
      exchange.close()
    }
  })
  server.start()

  def page(path: String, status: Int, contentType: String = "text/plain", body: String = "", headStatus: Option[Int] = None): Upstream = {
    pages += path -> Page(status, contentType, body, headStatus)
    this
  }

  def url(path: String): String = s"http://127.0.0.1:${server.getAddress.getPort}$path"

  def requests: List[String] = seen.asScala.toList

  def stop(): Unit = server.stop(0)
}
