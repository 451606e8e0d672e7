/*
 * Runs navi's link-check endpoint against a local Upstream whose paths answer fixed statuses, then
 * asserts both the result each link gets (VALID, INVALID or UNKNOWN) and the exact requests
 * Upstream logged. JUnit builds a fresh instance for each test, so each test gets its own
 * Upstream, booted navi and silent socket, and upstream.requests holds only that test's traffic;
 * stop releases all three afterwards.
 */
package com.lorvoria.navi

import NaviHarness._
import argonaut._, Argonaut._
import org.junit.Assert._
import org.junit.{After, Test}
import spray.http._
import spray.http.HttpHeaders.Cookie

class LinkCheckingTest {

  /**
   * /nohead refuses HEAD with 405 but answers GET with 200; any path not listed here answers 404.
   */
  private val upstream = new Upstream()
    .page("/ok", 200)
    .page("/nohead", 200, headStatus = Some(405))
    .page("/missing", 404)
    .page("/moved", 302)
    .page("/broken", 500)
  private val navi = boot()
  /** Takes connections but never answers. */
  private val silent = new java.net.ServerSocket(0, 10, java.net.InetAddress.getByName("127.0.0.1"))

  @After def stop(): Unit = {
    navi.system.shutdown()
    upstream.stop()
    silent.close()
  }

  private def check(url: String, uri: String = "http://127.0.0.1/1/check", headers: List[HttpHeader] = Nil): String = {
    val response = run(navi, HttpRequest(HttpMethods.GET, Uri(uri).withQuery("url" -> url), headers))
    assertEquals(StatusCodes.OK, response.status)
    assertEquals(jString(url), field(json(response), "url"))
    field(json(response), "result").stringOrEmpty
  }

  @Test def getChecksOneLinkWithHeadThenGet(): Unit = {
    assertEquals("VALID", check(upstream.url("/nohead")))
    assertEquals(List("HEAD /nohead", "GET /nohead"), upstream.requests)
  }

  @Test def postChecksEveryLinkInRequestOrder(): Unit = {
    val urls = List(upstream.url("/ok"), upstream.url("/missing"), "mailto:someone@example.com", upstream.url("/nohead"))
    val body = Json("urls" := urls.map(u => Json("url" := u))).nospaces
    val response = run(navi, HttpRequest(HttpMethods.POST, Uri("http://127.0.0.1/1/check"), Nil, HttpEntity(ContentTypes.`application/json`, body)))
    assertEquals(StatusCodes.OK, response.status)
    val results = field(json(response), "results").arrayOrEmpty
    assertEquals(urls, results.map(r => field(r, "url").stringOrEmpty))
    assertEquals(List("VALID", "INVALID", "UNKNOWN", "VALID"), results.map(r => field(r, "result").stringOrEmpty))
  }

  @Test def statusClassesGiveTheResult(): Unit = {
    assertEquals("VALID", check(upstream.url("/ok")))
    assertEquals(List("HEAD /ok"), upstream.requests)
    assertEquals("INVALID", check(upstream.url("/missing")))
    assertEquals("UNKNOWN", check(upstream.url("/moved")))
    assertEquals("UNKNOWN", check(upstream.url("/broken")))
    // Nothing listens on port 1, so the connection is refused; silent takes the connection into
    // its backlog but never replies, so that check ends only on the client's read timeout.
    assertEquals("no server", "INVALID", check("http://127.0.0.1:1/"))
    assertEquals("no answer", "INVALID", check(s"http://127.0.0.1:${silent.getLocalPort}/"))
  }

  @Test def badUrlsAreAnsweredWithoutARequest(): Unit = {
    assertEquals("INVALID", check(""))
    assertEquals("INVALID", check("http://exa mple.com/"))
    assertEquals("UNKNOWN", check("relative/page"))
    assertEquals("UNKNOWN", check("mailto:someone@example.com"))
    assertEquals("UNKNOWN", check("ftp://127.0.0.1/file"))
    assertEquals("INVALID", check("gopher://127.0.0.1/"))
    assertEquals(Nil, upstream.requests)
  }

  @Test def onlyValidResultsAreCached(): Unit = {
    check(upstream.url("/ok"))
    assertEquals("VALID", check(upstream.url("/ok")))
    check(upstream.url("/missing"))
    assertEquals("INVALID", check(upstream.url("/missing")))
    val named = upstream.url("/ok").replace("127.0.0.1", "localhost")
    check(named)
    assertEquals("a cached answer names the url asked for", "VALID", check(named.replace("localhost", "LOCALHOST")))
    // Six requests: the second /ok check is served from the cache, both /missing checks go out in
    // full, and the localhost url is a new key costing one HEAD while its LOCALHOST spelling is
    // served from the cache.
    assertEquals(List("HEAD /ok", "HEAD /missing", "GET /missing", "HEAD /missing", "GET /missing", "HEAD /ok"), upstream.requests)
  }

  @Test def cookiesGoOnlyToTheServicesOwnHost(): Unit = {
    val cookie = List(Cookie(HttpCookie("session", "abc")))
    check(upstream.url("/missing"), "http://localhost/1/check", cookie)
    check(upstream.url("/missing"), "http://127.0.0.1/1/check", cookie)
    assertEquals(List("HEAD /missing", "GET /missing", "HEAD /missing Cookie: session=abc", "GET /missing Cookie: session=abc"), upstream.requests)
  }
}
