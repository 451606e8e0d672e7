/*
 * Models an iframely JSON response and decodes it with Argonaut by reading five named fields into
 * the case class.
 */
package com.lorvoria.transfusion

import com.lorvoria.transfusion.data.{SillyString, NonEmptyString}
import com.lorvoria.transfusion.iframely.{Rel, Links, Meta}
import Links.LinksDecodeJson
import argonaut._, Argonaut._

final case class IFramely(url: NonEmptyString,
                          meta: Meta,
                          links: Links,
                          rel: Rel,
                          html: SillyString)

object IFramely {

  implicit def IFramelyDecodeJson: DecodeJson[IFramely] =
    // The field names map by position onto apply's parameters, so reordering either one breaks
    // decoding.
    jdecode5L(IFramely.apply)("url", "meta", "links", "rel", "html")

}
