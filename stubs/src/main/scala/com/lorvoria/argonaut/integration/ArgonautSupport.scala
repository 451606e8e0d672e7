// Replacement for the argonaut/spray integration, which no registry serves: a spray Marshaller
// (application/json) for any EncodeJson and an Unmarshaller for any DecodeJson.
package com.lorvoria.argonaut.integration

import argonaut.{DecodeJson, EncodeJson, Parse}
import spray.http.{ContentTypes, HttpCharsets, HttpEntity, MediaTypes}
import spray.httpx.marshalling.Marshaller
import spray.httpx.unmarshalling.Unmarshaller

object ArgonautSupport {

  implicit def argonautMarshaller[A](implicit encode: EncodeJson[A]): Marshaller[A] =
    Marshaller.delegate[A, String](ContentTypes.`application/json`)(a => encode(a).nospaces)(Marshaller.StringMarshaller)

  /** JSON that does not parse or decode is malformed content, with argonaut's message. */
  implicit def argonautUnmarshaller[A: DecodeJson]: Unmarshaller[A] =
    Unmarshaller[A](MediaTypes.`application/json`) {
      case body: HttpEntity.NonEmpty =>
        Parse.decodeEither[A](body.asString(HttpCharsets.`UTF-8`)).fold(e => throw new IllegalArgumentException(e), a => a)
    }
}
