/*
 * Models an iframely link entry, which Argonaut decodes from a JSON object.
 */
package com.lorvoria.transfusion.iframely

import com.lorvoria.transfusion.data.{NonEmptyString, SillyString}
import argonaut._, Argonaut._

final case class Link(media: Option[Media], mimeType: NonEmptyString, rel: Rel, href: SillyString, html: SillyString)

object Link {

  implicit def LinkDecodeJson: DecodeJson[Link] =
    // "type" is listed second to match Link's constructor, where mimeType comes before rel.
    jdecode5L(Link.apply)("media", "type", "rel", "href", "html")

}
