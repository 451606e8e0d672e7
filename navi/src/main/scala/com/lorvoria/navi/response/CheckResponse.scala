/*
 * Encodes one check outcome as a JSON object with the URI string under "url" and the CheckResult
 * under "result".
 */
package com.lorvoria.navi
package response

import argonaut._, Argonaut._
import scalaz._, Scalaz._

final case class CheckResponse(uriString: String, result: CheckResult)
object CheckResponse {
  implicit def CheckResponseEncodeJson: EncodeJson[CheckResponse] =
    jencode2L((c: CheckResponse) => (c.uriString, c.result))("url", "result")
}
