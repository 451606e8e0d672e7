/*
 * Decodes a JSON object's "urls" field, a list of check requests, into CheckRequests.
 */
package com.lorvoria.navi
package request

import argonaut._, Argonaut._
import scalaz._, Scalaz._

import ArgonautScalaz._

final case class CheckRequests(requests: IList[CheckRequest])
object CheckRequests {
  implicit def CheckRequestsDecodeJson: DecodeJson[CheckRequests] =
    jdecode1L(CheckRequests.apply)("urls")
}
