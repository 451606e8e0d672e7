/*
 * Tests WireLineConfig, which reads allowed origins from settings either as an inline list or as a
 * URL, and WireLine.retrieveOrigins, which fetches and parses that list. A JDK HttpServer on a
 * free loopback port answers /origins with whatever body holds, so each fetch test sets body
 * before calling.
 */
package com.lorvoria.diamond

import java.net.InetSocketAddress

import akka.actor.ActorSystem
import com.lorvoria.diamond.data.parsing.{Http, OriginParsing}
import com.lorvoria.diamond.origins.WireLine
import com.lorvoria.diamond.service.{DerrickWireLineConfig, InlineWireLineConfig, WireLineConfig}
import com.lorvoria.newton.Newton
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.{After, Test}
import scalaz.IList

class WireLineTest {

  /**
   * Newton wraps the parsed config; the result folds to a NonEmptyList of exceptions on failure,
   * or to the inline or URL config on success.
   */
  private def load(settings: String) = WireLineConfig(Newton(ConfigFactory.parseString(settings)))

  @Test def settingsGiveTheInlineOrTheUrlForm(): Unit = {
    val inline = load("""lorvoria.allowed-origins.origins = ["http://localhost:*", "https://*.example.com"]""")
    assertEquals(InlineWireLineConfig(IList("http://localhost:*", "https://*.example.com").map(s => OriginParsing.parseAllowedOrigin(s).toOption.get)),
      inline.toOption.get)

    val url = load("""lorvoria.allowed-origins.url = "http://127.0.0.1:9090/origins" """)
    assertEquals(DerrickWireLineConfig("http://127.0.0.1:9090/origins"), url.toOption.get)

    // Each failure message must name both the setting path and the template that failed to parse.
    val bad = load("""lorvoria.allowed-origins.origins = ["http://localhost", "ftp://nope"]""")
    val messages = bad.fold(_.list.toList.map(_.getMessage), _ => Nil)
    assertTrue(messages.toString, messages.exists(m => m.contains("lorvoria.allowed-origins.origins") && m.contains("ftp://nope")))
  }

  private val system = ActorSystem("wireline")
  /**
   * Port 0 lets the operating system choose a free port, which is read back when url is built.
   */
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  private var body = ""
  // Answers every request with status 200 and the current body as UTF-8 JSON; the length sent is
  // the byte count, not the character count.
  server.createContext("/origins", new HttpHandler { def handle(exchange: HttpExchange): Unit = {
    val bytes = body.getBytes("UTF-8")
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }})
  server.start()
  private val url = s"http://127.0.0.1:${server.getAddress.getPort}/origins"

  @After def stop(): Unit = {
    server.stop(0)
    system.shutdown()
  }

  @Test def originsAreFetchedAndParsed(): Unit = {
    body = """["http://localhost:8080", "https://*.example.com"]"""
    val origins = WireLine.retrieveOrigins(url, system.log)(system)
    assertEquals(2, origins.length)
    assertTrue(origins.headOption.get.matches(Http, "localhost", 8080))
  }

  /**
   * A fetched template that does not parse makes retrieveOrigins throw instead of being dropped.
   */
  @Test(expected = classOf[Exception])
  def aBadFetchedTemplateIsThrown(): Unit = {
    body = """["http://localhost:8080", "ftp://nope"]"""
    WireLine.retrieveOrigins(url, system.log)(system)
  }
}
