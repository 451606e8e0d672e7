/*
 * Models an iframely image entry, which Argonaut decodes from a JSON object.
 */
package com.lorvoria.transfusion.iframely

import argonaut._, Argonaut._
import com.lorvoria.transfusion.data.{NonEmptyString, SillyString}

final case class Image(media: Option[Media], rel: Rel, mimeType: NonEmptyString, href: SillyString, html: SillyString)

object Image {

  implicit def ImageDecodeJson: DecodeJson[Image] =
    // Key order follows this constructor, so "href" comes before "html" here, unlike in App.
    jdecode5L(Image.apply)("media", "rel", "type", "href", "html")

}
