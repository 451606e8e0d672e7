/*
 * Builds a spray pipeline that adds a JSON Content-Type header to each request, then sends it and
 * returns the response as a future.
 */
package com.lorvoria.diamond.origins

import akka.actor.ActorSystem
import spray.client.pipelining.{sendReceive, WithTransformerConcatenation, addHeader}
import spray.http.{HttpResponse, HttpRequest}
import spray.http.HttpHeaders.`Content-Type`
import spray.http.ContentTypes._
import scala.concurrent.Future

class WirelineClient(implicit system: ActorSystem) {

  import system.dispatcher // execution context for futures below

  /**
   * Thirty seconds; the pipeline itself never applies it, so callers pass it when awaiting.
   */
  val timeout = scala.concurrent.duration.DurationInt(30).seconds

  val pipeline: HttpRequest => Future[HttpResponse] = (
    addHeader(`Content-Type`(`application/json`))
      ~> sendReceive
    )
}
