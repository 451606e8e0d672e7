package com.lorvoria.diamond.service

import shapeless._
import com.lorvoria.diamond.data.CorsAuthorizationFailedRejection
import spray.http.HttpHeaders.{Origin, RawHeader}

import spray.routing._
import com.lorvoria.diamond.data.CorsAuthorizationFailedRejection._

trait Extraction extends HttpService {

  private[diamond] val maxage = 3600

  /**
   * Extracts an optional Origin from a request.
   */
  def extractOrigin = optionalHeaderValueByType[Origin]()

  /**
   * Extracts an Access-Control-Request-Headers from a request.
   */
  def extractAllowHeaders = headerValueByName("Access-Control-Request-Headers")

  /**
   * Rejects a CORS request with a CorsAuthorizationFailedRejection
   */
  def authorizationFailedWithCors: Directive0 =
    handleRejections(corsAuthFailedRejectionHandler) & reject(CorsAuthorizationFailedRejection)

  /**
   * Adds CORS response headers to a route
   * @param o : Optionally specifies an Origin
   */
  private[diamond] def corsResponse(o: Option[Origin]): Directive0 = corsHeaders(o) & handleRejections(RejectionHandler.Default)

  private def corsHeaders(origin: Option[Origin]): Directive0 =
    origin match {
      case Some(o) => respondWithHeaders(corsSeq ++ List(RawHeader("Access-Control-Allow-Origin", o.originList.head.toString())))
      case None => respondWithHeaders(corsSeq)
    }

  /**
   * Sets the response headers for a HTTP OPTIONS request
   */
  private[diamond] def optionsCors =
    extractOrigin.flatMap[HNil] {
      case None => authorizationFailedWithCors
      case sameOrigin @ Some(_) => corsResponse(sameOrigin)
    }

  /**
   * A sequence of HTTP headers that set the response headers to allow Cors.
   */
  lazy private[diamond] val corsSeq = List(
    RawHeader("Access-Control-Allow-Credentials", "true"),
    RawHeader("Access-Control-Allow-Methods", methods.mkString(",")),
    RawHeader("Access-Control-Max-Age", maxage.toString)
  )

  /**
   * A list of HTTP methods that will be allowed. The listed methods are the default methods plus OPTIONS
   * i.e. GET, PUT, POST, DELETE and OPTIONS.
   */
  private[diamond] def methods = List("GET", "PUT", "POST", "DELETE", "OPTIONS")

  /**
   * Defines the basic set of HTTP headers that are allowed.
   */
  private[diamond] def basicAllowedHeaders = List("X-CSRF-Token", "Accept", "Accept-Version", "Content-Length", "Content-Type")

}
