/*
 * Encodes a list of check responses as a JSON object with one field, "results", holding the
 * encoded list.
 */
package com.lorvoria.navi
package response

import argonaut._, Argonaut._
import scalaz._, Scalaz._

import ArgonautScalaz._

final case class CheckResponses(results: IList[CheckResponse])
object CheckResponses {
  implicit def CheckResponsesEncodeJson: EncodeJson[CheckResponses] =
    jencode1L((crs: CheckResponses) => crs.results)("results")
}
