/*
 * Drives BasicOnPremService's getWithCors through the spray testkit; the test class itself is the
 * service. It supplies the actor system, the log and an OnPremConfig of two templates. Each test
 * sends a request with an Origin header through the sealed route, and sealing turns the CORS
 * rejection into an HTTP answer whose status and headers can be checked.
 */
package com.lorvoria.diamond

import com.lorvoria.diamond.data.OnPremConfig
import com.lorvoria.diamond.data.parsing.OriginParsing
import com.lorvoria.diamond.service.BasicOnPremService
import org.junit.Assert._
import org.junit.{After, Test}
import scalaz.IList
import spray.http.HttpHeaders.{Origin, RawHeader}
import spray.http.{HttpOrigin, StatusCodes}
import spray.testkit.{RouteTest, TestFrameworkInterface}

class OnPremServiceTest extends RouteTest with TestFrameworkInterface with BasicOnPremService {

  /**
   * failTest meets TestFrameworkInterface by throwing an AssertionError, and after each test
   * cleanUp releases the testkit's actor system.
   */
  def failTest(msg: String): Nothing = throw new AssertionError(msg)
  @After def after(): Unit = cleanUp()

  def actorRefFactory = system
  val log = system.log
  def onPremConfig = OnPremConfig(IList("http://localhost:*", "https://*.example.com").map(s => OriginParsing.parseAllowedOrigin(s).toOption.get))

  private val route = path("data") { getWithCors { complete("data") } }

  private def headerValue(name: String) = header(name).map(_.value)

  @Test def anAllowedOriginGetsTheCorsHeaders(): Unit =
    Get("/data") ~> addHeader(Origin(List(HttpOrigin("https://app.example.com")))) ~> sealRoute(route) ~> check {
      assertEquals(StatusCodes.OK, status)
      assertEquals("data", responseAs[String])
      assertEquals(Some("https://app.example.com"), headerValue("Access-Control-Allow-Origin"))
      assertEquals(Some("true"), headerValue("Access-Control-Allow-Credentials"))
      assertEquals(Some("GET,PUT,POST,DELETE,OPTIONS"), headerValue("Access-Control-Allow-Methods"))
    }

  @Test def anotherOriginIsRefused(): Unit =
    Get("/data") ~> addHeader(Origin(List(HttpOrigin("http://example.com")))) ~> sealRoute(route) ~> check {
      assertEquals(StatusCodes.Forbidden, status)
      // Plain example.com is outside the *.example.com template, so it gets 403 and no
      // Allow-Origin header.
      assertEquals(None, headerValue("Access-Control-Allow-Origin"))
    }

  @Test def aPreflightIsAnswered(): Unit =
    Options("/data") ~> addHeader(Origin(List(HttpOrigin("http://localhost:3000")))) ~>
      addHeader(RawHeader("Access-Control-Request-Headers", "X-Custom")) ~> sealRoute(route) ~> check {
      assertEquals(StatusCodes.OK, status)
      assertEquals(Some("http://localhost:3000"), headerValue("Access-Control-Allow-Origin"))
      // The preflight reply appends the requested header to the fixed allowed-headers list, joined
      // by a comma and a space.
      assertEquals(Some("X-CSRF-Token,Accept,Accept-Version,Content-Length,Content-Type, X-Custom"), headerValue("Access-Control-Allow-Headers"))
    }
}
