package com.lorvoria.diamond.data

import spray.http.StatusCodes
import spray.routing.{Rejection, RejectionHandler}
import spray.routing.directives.RouteDirectives.complete

/**
 * A CORS request whose Origin is not allowed.
 */
case object CorsAuthorizationFailedRejection extends Rejection {

  /**
   * Answers the rejection with 403 Forbidden.
   */
  val corsAuthFailedRejectionHandler: RejectionHandler = RejectionHandler {
    case CorsAuthorizationFailedRejection :: _ => complete(StatusCodes.Forbidden -> "CORS authorization failed")
  }
}
