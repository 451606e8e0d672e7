package com.lorvoria.diamond.service

import akka.event.LoggingAdapter
import com.lorvoria.diamond.data.parsing._
import scalaz.IList
import shapeless.HNil
import spray.http.HttpOrigin

trait OnPremService extends LorvoriaService[HNil] with Versioning {

  val log: LoggingAdapter

  /**
    * Override this to add additional HTTP headers to the default CORS list.
    * @return Allowed HTTP header names.
    */
  def allowedHeaders: List[String] = basicAllowedHeaders

  /**
    * A list of allowed origins.
    * Defines the allowable set of domains that may use this web service.
    * Empty implies NO ACCESS for web browsers protected by the CORS standard.
    */
  val allowedOrigins: IList[AllowedOrigin]

  /**
    * Wrap routes within this Directive to automatically respond to requests with the correct CORS headers.
    */
  val respondWithCors = extractOrigin flatMap { origin =>
    // A request without an Origin header still gets a CORS response, with no origin echoed, rather
    // than a rejection.
    origin.fold(corsResponse(None)) { o =>
      // Passes if any listed origin matches any allowed entry; an empty allowedOrigins rejects
      // every browser origin.
      val valid = o.originList.exists(or => allowedOrigins.toList.exists(allowed => matches(allowed, or)))
      if (valid)
        corsResponse(origin)
      else {
        log.warning(s"""origin "${o.originList.mkString(",")}" did not match any of allowed origins: ${allowedOrigins.toList.mkString(",")}""")
        authorizationFailedWithCors
      }
    }
  }

  private def matches(allowed:AllowedOrigin, httpOrigin: HttpOrigin): Boolean = {
    val originHost: String = httpOrigin.host.host
    val originPort: Option[Int] = httpOrigin.host.port match {
      // A port of 0 becomes None, so the scheme's default port is used and an origin with no port
      // matches an entry naming that default.
      case 0 => None // a port of 0 means no port was given
      case port => Some(port)
    }
    httpOrigin.scheme match {
      case "http" => allowed.matches(Http, originHost, originPort.getOrElse(Http.defaultPort))
      case "https" => allowed.matches(Https, originHost, originPort.getOrElse(Https.defaultPort))
      // Any scheme other than http or https never matches.
      case _ => false
    }
  }

}
