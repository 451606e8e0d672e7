/*
 * Exercises navi's /1/embed endpoint end to end through NaviHarness. It covers URLs matched by a
 * custom oEmbed plugin, URLs routed to the IFramely API, and plain pages fetched and turned into
 * fallback embeds. It also checks caching of successes and the error JSON for bad input and
 * upstream failures. UpstreamStandIn answers both plugin endpoints, Upstream serves pages and
 * records requests, and @After stops every server and booted navi.
 */
package com.lorvoria.navi

import NaviHarness._
import argonaut._, Argonaut._
import com.lorvoria.standin.UpstreamStandIn
import org.junit.Assert._
import org.junit.{After, Test}
import spray.http.{HttpResponse, StatusCodes}

class EmbedTest {

  /**
   * Started on port 0 with an empty origins list; its chosen port forms the plugin endpoint URLs.
   */
  private val standIn = UpstreamStandIn.start(0, Nil)
  private val standInUrl = s"http://127.0.0.1:${standIn.getAddress.getPort}"
  private val upstream = new Upstream()
  private var navis = List.empty[NaviBoot]

  private def navi(settings: (String, String)*): NaviBoot = {
    val n = boot(settings: _*)
    navis ::= n
    n
  }

  @After def stop(): Unit = {
    navis.foreach(_.system.shutdown())
    standIn.stop(0)
    upstream.stop()
  }

  private def embed(n: NaviBoot, url: String, maxWidth: String = "480"): HttpResponse =
    get(n, "/1/embed", "url" -> url, "maxWidth" -> maxWidth)

  private def embedJson(n: NaviBoot, url: String): Json = {
    val response = embed(n, url)
    assertEquals(response.entity.asString, StatusCodes.OK, response.status)
    json(response)
  }

  private def str(j: Json, path: String*) = field(j, path: _*).stringOrEmpty

  private val withPlugins = Seq(
    "lorvoria.embed.custom.0.endpoint" -> s"$standInUrl/oembed",
    "lorvoria.embed.custom.0.schemes.0" -> "http://*.example.com/*",
    "lorvoria.embed.iframely.enabled" -> "true",
    "lorvoria.embed.iframely.base-url" -> s"$standInUrl/iframely",
    "lorvoria.embed.iframely.api-key" -> "key")

  @Test def aUrlMatchingACustomPluginIsEmbeddedByItsOEmbedEndpoint(): Unit = {
    val plus = embedJson(navi(withPlugins: _*), "http://www.example.com/video/1")
    assertEquals("player", str(plus, "rels", "primary"))
    assertEquals(List("oembed"), field(plus, "rels", "source").arrayOrEmpty.map(_.stringOrEmpty))
    assertEquals("Embed of www.example.com", str(plus, "title"))
    // The html carries the requested maxWidth of 480 through to the embed.
    assertTrue(str(plus, "html"), str(plus, "html").contains("""<iframe src="http://www.example.com/video/1" width="480""""))
  }

  @Test def otherUrlsGoToTheIFramelyApi(): Unit = {
    val plus = embedJson(navi(withPlugins: _*), "http://videos.test/watch/2")
    assertEquals("player", str(plus, "rels", "primary"))
    assertEquals(List("iframely"), field(plus, "rels", "source").arrayOrEmpty.map(_.stringOrEmpty))
    assertEquals("http://videos.test/watch/2", str(plus, "canonicalIri"))
    assertTrue(str(plus, "html"), str(plus, "html").contains("""width="480""""))
  }

  @Test def withoutPluginsTheUrlItselfIsFetched(): Unit = {
    upstream
      .page("/article", 200, "text/html; charset=utf-8",
        """<html><head><title>Article</title><meta property="og:image" content="/a.jpg">
          |<meta name="description" content="About it"></head><body><script>x()</script></body></html>""".stripMargin)
      .page("/photo.png", 200, "image/png", "png")
      .page("/plain.html", 200, "text/html", "<html><body>no metadata</body></html>")
      .page("/data.bin", 200, "application/octet-stream", "bytes")
    val n = navi()

    val card = embedJson(n, upstream.url("/article"))
    assertEquals("summary", str(card, "rels", "primary"))
    assertEquals("Article", str(card, "title"))
    assertEquals(upstream.url("/a.jpg"), str(field(card, "links", "thumbnails").arrayOrEmpty.head, "href"))
    assertFalse(str(card, "html").contains("<script"))

    assertEquals("image", str(embedJson(n, upstream.url("/photo.png")), "rels", "primary"))
    assertEquals("file", str(embedJson(n, upstream.url("/plain.html")), "rels", "primary"))
    // A bare HTML page and a binary file both end up as file links.
    assertEquals("file", str(embedJson(n, upstream.url("/data.bin")), "rels", "primary"))

    // Upstream records each request as method and path, so counting entries shows which embeds
    // reached the network.
    assertEquals(List("GET /article", "GET /photo.png", "GET /plain.html", "GET /data.bin"), upstream.requests)
    embedJson(n, upstream.url("/article"))
    assertEquals("a success is cached", 4, upstream.requests.length)
    embed(n, upstream.url("/article"), "300")
    // The cache key includes maxWidth: the same URL at 300 is fetched again.
    assertEquals("per width", 5, upstream.requests.length)
  }

  /**
   * Returns the HTTP status, then status_code and sub_code from the error JSON, using -1 when a
   * field is missing or not an integer.
   */
  private def error(response: HttpResponse): (Int, Int, Int) = {
    val j = json(response)
    (response.status.intValue, field(j, "status_code").number.flatMap(_.toInt).getOrElse(-1), field(j, "sub_code").number.flatMap(_.toInt).getOrElse(-1))
  }

  @Test def errorsAnswerNaviErrorJson(): Unit = {
    upstream.page("/broken", 500).page("/gone", 404).page("/notjson", 200, "application/json", "{not json")
      .page("/badjson", 200, "application/json", """{"type": "video"}""")
    val fallback = navi()
    // Bad input gives 400 with a sub_code per cause: 1 for a malformed URL, 2 relative, 3 empty, 4
    // an unsupported scheme and 5 a bad maxWidth. The maxWidth error wins over the 404 the same
    // URL otherwise gives.
    assertEquals((400, 400, 1), error(embed(fallback, "http://exa mple.com/")))
    assertEquals((400, 400, 2), error(embed(fallback, "relative/page")))
    assertEquals((400, 400, 3), error(embed(fallback, "")))
    assertEquals((400, 400, 4), error(embed(fallback, "mailto:someone@example.com")))
    assertEquals((400, 400, 4), error(embed(fallback, "gopher://127.0.0.1/")))
    assertEquals((400, 400, 5), error(embed(fallback, upstream.url("/gone"), "0")))
    assertEquals((400, 400, 5), error(embed(fallback, upstream.url("/gone"), "wide")))
    // Upstream trouble: a 500 page gives 502/2, a 404 page gives 404/1, and an unreachable or
    // non-DNS host gives 404/2.
    assertEquals((502, 502, 2), error(embed(fallback, upstream.url("/broken"))))
    assertEquals((404, 404, 1), error(embed(fallback, upstream.url("/gone"))))
    assertEquals((404, 404, 2), error(embed(fallback, "http://127.0.0.1:1/")))
    assertEquals("a host that is no DNS name", (404, 404, 2), error(embed(fallback, "http://my_host.example.com/")))

    val plugins = navi(
      "lorvoria.embed.custom.0.endpoint" -> upstream.url("/notjson"),
      "lorvoria.embed.custom.0.schemes.0" -> "http://notjson.example.com/*",
      "lorvoria.embed.custom.1.endpoint" -> upstream.url("/badjson"),
      "lorvoria.embed.custom.1.schemes.0" -> "http://badjson.example.com/*",
      "lorvoria.embed.iframely.enabled" -> "true",
      "lorvoria.embed.iframely.base-url" -> "http://127.0.0.1:1/iframely",
      "lorvoria.embed.iframely.api-key" -> "key")
    // With plugins set, unparsable JSON and a video answer with nothing but its type both give
    // 502/3, and an unreachable IFramely base URL gives 502/1.
    assertEquals((502, 502, 3), error(embed(plugins, "http://notjson.example.com/1")))
    assertEquals((502, 502, 3), error(embed(plugins, "http://badjson.example.com/1")))
    assertEquals((502, 502, 1), error(embed(plugins, "http://other.test/")))
  }
}
