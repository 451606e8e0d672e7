/*
 * Decodes a JSON object's url field into a CheckRequest with Argonaut.
 */
package com.lorvoria.navi.request

final case class CheckRequest(uriString: String)

object CheckRequest {

  import argonaut._, Argonaut._

  implicit def CheckRequestDecodeJson: DecodeJson[CheckRequest] =
    // The JSON key is "url", not the field name uriString.
    jdecode1L(CheckRequest.apply)("url")

}
