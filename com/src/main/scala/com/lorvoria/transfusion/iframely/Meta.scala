/*
 * Decodes a JSON object of page metadata into Meta, where canonical must be a NonEmptyString.
 */
package com.lorvoria.transfusion.iframely

import com.lorvoria.transfusion.data.{SillyString, NonEmptyString}

import argonaut._, Argonaut._

final case class Meta(title: SillyString, author: SillyString, authorUrl: SillyString, site: SillyString, canonical: NonEmptyString, shortLink: SillyString, description: SillyString, date: SillyString)

object Meta {
  implicit def MetaDecodeJson: DecodeJson[Meta] =
    // Keys pair with parameters by position, e.g. author_url feeds authorUrl; any rejected field
    // fails the whole decode.
    jdecode8L(Meta.apply)("title", "author", "author_url", "site", "canonical", "shortlink", "description", "date")
}
