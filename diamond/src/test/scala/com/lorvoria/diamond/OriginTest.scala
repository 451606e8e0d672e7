/*
 * Checks that AllowedOrigin templates parse and match a scheme, host and port. A * can stand for a
 * subdomain, a port, a scheme or the whole origin, and a template without a scheme accepts both
 * http and https.
 */
package com.lorvoria.diamond

import com.lorvoria.diamond.data.parsing._
import org.junit.Assert._
import org.junit.Test

class OriginTest {

  private def parse(template: String): AllowedOrigin =
    OriginParsing.parseAllowedOrigin(template).fold(e => throw new AssertionError(template + ": " + e), o => o)

  @Test def templatesMatchOrigins(): Unit = {
    val subdomains = parse("https://*.example.com")
    assertTrue(subdomains.matches(Https, "a.example.com", 443))
    assertTrue(subdomains.matches(Https, "a.b.example.com", 443))
    assertFalse(subdomains.matches(Https, "example.com", 443))
    assertFalse(subdomains.matches(Http, "a.example.com", 443))
    // A template with no port written allows only the scheme's default, so https with 8443 fails.
    assertFalse(subdomains.matches(Https, "a.example.com", 8443))

    val withPort = parse("http://localhost:8080")
    assertTrue(withPort.matches(Http, "localhost", 8080))
    assertFalse(withPort.matches(Http, "localhost", 80))
    assertFalse(withPort.matches(Http, "otherhost", 8080))

    val anyScheme = parse("example.com")
    assertTrue(anyScheme.matches(Http, "example.com", 80))
    assertTrue(anyScheme.matches(Https, "example.com", 443))
    assertFalse("no port means the scheme's default", anyScheme.matches(Http, "example.com", 8080))

    assertTrue(parse("*://localhost:*").matches(Https, "localhost", 9999))
    assertTrue(parse("*").matches(Http, "anything.org", 1234))
  }

  @Test def badTemplatesAreRefused(): Unit = {
    // Refused forms: an uppercase scheme, ftp, a path, an empty host and a non-numeric port.
    for (bad <- List("HTTPS://example.com", "ftp://example.com", "http://example.com/path", "http://", "http://example.com:port"))
      assertTrue(bad, OriginParsing.parseAllowedOrigin(bad).isLeft)
  }

  @Test def templatesPrintAsWritten(): Unit =
    for (t <- List("https://*.example.com:*", "*://localhost:8080", "example.com", "*"))
      // toString gives back the template as written, wildcards and omissions included.
      assertEquals(t, parse(t).toString)
}
