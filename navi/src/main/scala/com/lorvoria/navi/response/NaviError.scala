/*
 * Errors carry a category, a numeric sub-code and a message, and only the category picks the HTTP
 * status. The JSON body and the HTTP response both take their status from categoryToStatusCode, so
 * the body's "status_code" matches the response status.
 */
package com.lorvoria.navi.response

import argonaut._, Argonaut._
import com.lorvoria.argonaut.integration.ArgonautSupport
import spray.http.{StatusCodes, StatusCode}
import spray.httpx.marshalling.ToResponseMarshaller

sealed trait NaviErrorCategory

case object UserError extends NaviErrorCategory
case object UpstreamError extends NaviErrorCategory
case object EmbedNotFound extends NaviErrorCategory

final case class NaviError(category: NaviErrorCategory, subCode: Int, msg: String)

object NaviError {

  implicit def NaviErrorEncodeJson: EncodeJson[NaviError] =
    // For example, notFound(3, "x") encodes as {"status_code":404,"sub_code":3,"msg":"x"}.
    EncodeJson(e => Json.obj("status_code" := categoryToStatusCode(e.category).intValue, "sub_code" := e.subCode, "msg" := e.msg))

  implicit def NaviErrorMarshaller: ToResponseMarshaller[NaviError] = ToResponseMarshaller[NaviError] {
    (v: NaviError, ctx) =>
      // Serializes the body with the ArgonautSupport marshaller and sets the response status from
      // the category, for example 502 for upstream errors.
      val m = ToResponseMarshaller.fromMarshaller(categoryToStatusCode(v.category))(ArgonautSupport.argonautMarshaller[NaviError])
      m(v, ctx)
  }

  def upstreamError(subCode: Int, msg: String): NaviError =
    NaviError(UpstreamError, subCode, msg)

  def userError(subCode: Int, msg: String): NaviError =
    NaviError(UserError, subCode, msg)

  def notFound(subCode: Int, msg: String): NaviError =
    NaviError(EmbedNotFound, subCode, msg)

  def categoryToStatusCode(c: NaviErrorCategory): StatusCode = c match {
    case UpstreamError => StatusCodes.BadGateway
    case UserError => StatusCodes.BadRequest
    case EmbedNotFound => StatusCodes.NotFound
  }

}
