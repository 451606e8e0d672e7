/*
 * Checks navi's CORS handling end to end: each test boots navi with settings through NaviHarness
 * and sends /1/check requests with an Origin header. Booted instances, UpstreamStandIn servers and
 * the upstream page server are all recorded in fields, so @After stops them even when an assertion
 * fails.
 */
package com.lorvoria.navi

import NaviHarness._
import com.lorvoria.standin.UpstreamStandIn
import org.junit.Assert._
import org.junit.{After, Test}
import spray.http._
import spray.http.HttpHeaders.{Origin, RawHeader}

class CorsTest {

  private val upstream = new Upstream().page("/ok", 200)
  private var navis = List.empty[NaviBoot]
  private var standIns = List.empty[com.sun.net.httpserver.HttpServer]

  private def navi(settings: (String, String)*): NaviBoot = {
    val n = boot(settings: _*)
    navis ::= n
    n
  }

  @After def stop(): Unit = {
    navis.foreach(_.system.shutdown())
    standIns.foreach(_.stop(0))
    upstream.stop()
  }

  /**
   * Every request checks the same upstream /ok page, so only the Origin and any extra headers
   * vary.
   */
  private def request(n: NaviBoot, method: HttpMethod, origin: String, headers: HttpHeader*): HttpResponse =
    run(n, HttpRequest(method, Uri("http://127.0.0.1/1/check").withQuery("url" -> upstream.url("/ok")),
      Origin(List(HttpOrigin(origin))) :: headers.toList))

  private def header(response: HttpResponse, name: String): Option[String] =
    // Spray's is compares against a lowercase name, hence the lowercasing.
    response.headers.find(_.is(name.toLowerCase)).map(_.value)

  private def assertAllowed(response: HttpResponse, origin: String): Unit = {
    assertEquals(StatusCodes.OK, response.status)
    assertEquals(Some(origin), header(response, "Access-Control-Allow-Origin"))
    assertEquals(Some("true"), header(response, "Access-Control-Allow-Credentials"))
    assertEquals(Some("GET,PUT,POST,DELETE,OPTIONS"), header(response, "Access-Control-Allow-Methods"))
    assertEquals(Some("3600"), header(response, "Access-Control-Max-Age"))
  }

  private val inline = Seq("lorvoria.allowed-origins.origins.0" -> "https://*.example.com")

  @Test def aMatchingOriginGetsTheCorsHeaders(): Unit = {
    val n = navi(inline: _*)
    assertAllowed(request(n, HttpMethods.GET, "https://app.example.com"), "https://app.example.com")

    val noOrigin = get(n, "/1/check", "url" -> upstream.url("/ok"))
    assertEquals(StatusCodes.OK, noOrigin.status)
    assertEquals(None, header(noOrigin, "Access-Control-Allow-Origin"))
    // With no Origin the request still succeeds and gets Allow-Credentials, but no Allow-Origin.
    assertEquals(Some("true"), header(noOrigin, "Access-Control-Allow-Credentials"))
  }

  @Test def anOriginThatMatchesNoneIsRefused(): Unit = {
    val response = request(navi(inline: _*), HttpMethods.GET, "http://localhost:3000")
    assertEquals(StatusCodes.Forbidden, response.status)
    assertEquals(None, header(response, "Access-Control-Allow-Origin"))
  }

  @Test def aPreflightIsAnswered(): Unit = {
    val response = request(navi(inline: _*), HttpMethods.OPTIONS, "https://app.example.com", RawHeader("Access-Control-Request-Headers", "X-Custom"))
    assertAllowed(response, "https://app.example.com")
    assertEquals(Some("X-CSRF-Token,Accept,Accept-Version,Content-Length,Content-Type, X-Custom"), header(response, "Access-Control-Allow-Headers"))
  }

  @Test def originsAreFetchedFromTheUrlOnce(): Unit = {
    val standIn = UpstreamStandIn.start(0, List("http://localhost:*"))
    standIns ::= standIn
    val n = navi("lorvoria.allowed-origins.url" -> s"http://127.0.0.1:${standIn.getAddress.getPort}/origins")
    assertAllowed(request(n, HttpMethods.GET, "http://localhost:3000"), "http://localhost:3000")
    // After the server stops, a non-matching origin is still refused with a plain 403 rather than
    // an error, so navi keeps using the list it has already fetched.
    standIn.stop(0)
    assertEquals(StatusCodes.Forbidden, request(n, HttpMethods.GET, "https://app.example.com").status)
  }

  @Test def anotherApiVersionIsNotImplemented(): Unit = {
    val response = get(navi(), "/2/check", "url" -> upstream.url("/ok"))
    assertEquals(StatusCodes.NotImplemented, response.status)
    // A path version other than 1 is answered with 501 and this text.
    assertEquals("Version 2 not supported", response.entity.asString)
  }
}
