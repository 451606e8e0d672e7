package com.lorvoria.diamond.service

import shapeless._
import spray.http.HttpHeaders.RawHeader
import spray.http.{HttpMethod, HttpOrigin, StatusCodes}
import spray.routing._
import spray.http.HttpMethods._

trait LorvoriaService[H <: HList] extends Extraction {

  implicit def HttpOriginEq = scalaz.Equal.equalA[HttpOrigin]

  def allowedHeaders: List[String]

  // format: OFF
  val respondWithCors: Directive[H]
  // format: ON

  /**
   * A route alias for cors POSTs
   */
  def postWithCors: Directive[H] = (methodAndOptionOnly(POST) & respondWithCors)
  /**
   * A route alias for cors PUTs
   */
  def putWithCors: Directive[H] = (methodAndOptionOnly(PUT) & respondWithCors)
  /**
   * A route alias for cors GETs
   */
  def getWithCors: Directive[H] = (methodAndOptionOnly(GET) & respondWithCors)

  /**
   * This directive filters the incoming request by its HTTP method. Only requests with a matching
   * method are passed to the inner route, OPTIONS requests get the CORS options response and all others are rejected.
   */
  def methodAndOptionOnly(m: HttpMethod): Directive0 = {
    val methodFilter = extract(_.request.method) flatMap[HNil] {
      case `m` => pass
      // The if the OPTIONS verb is used there is no need to cancel the MethodRejections, so OPTIONS need to be handled explicitly
      case OPTIONS => optionsResponse
      case _ => reject
    }
    // The methodFilter scopes the cancelAllRejections directive, so that the latter doesn't cancel all rejections
    // but only the ones that have genuinely been created within the methodFilter
    methodFilter & cancelAllRejections(ofType[MethodRejection])
  }

  /**
   * Sets the response headers for a HTTP OPTIONS request
   */
  def optionsResponse = extractAllowHeaders.flatMap[HNil] {
    a =>
      respondWithHeaders(
        RawHeader("Access-Control-Allow-Headers", allowedHeaders.mkString(",") + ", " + a)
      ) & optionsCors & complete(StatusCodes.OK)
  }

}
