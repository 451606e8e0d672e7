/*
 * Rejects requests whose leading path number is not the supported version, and the implicit
 * handler answers those rejections with 501 Not Implemented.
 */
package com.lorvoria.diamond.service

import spray.http.StatusCodes
import spray.routing._

trait Versioning extends HttpService {

  def unsupportedVersions(supported: String) = unmatchedPath { p =>
    pathPrefix (IntNumber) { i =>
      // With supported "2", path "/3/x" rejects with version 3, which becomes "Version 3 not
      // supported".
      if (i != supported.toInt)
        reject (VersionNotSupportedRejection (i) )
      else reject
    }
  }
  implicit val VersionNotSupportedRejectionHandler: RejectionHandler = RejectionHandler {
    case VersionNotSupportedRejection(i) :: _ => complete(StatusCodes.NotImplemented -> s"Version $i not supported")
  }

}
