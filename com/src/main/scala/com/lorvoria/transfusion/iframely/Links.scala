package com.lorvoria.transfusion.iframely

import scalaz._, Scalaz._
import argonaut._, Argonaut._, ArgonautScalaz._

/**
 * Every field is an Option, so a response that lacks one of these JSON fields still decodes, with
 * None in that slot.
 */
final case class Links(
  player: Option[NonEmptyList[Link]]
, thumbnail: Option[NonEmptyList[Image]]
, app: Option[NonEmptyList[App]]
, image: Option[NonEmptyList[Image]]
, reader: Option[NonEmptyList[App]]
, survey: Option[NonEmptyList[Link]]
, summaryCard: Option[NonEmptyList[Link]]
, icon: Option[NonEmptyList[Image]]
, logo: Option[NonEmptyList[Link]]
, promo: Option[NonEmptyList[Link]]
, file: Option[NonEmptyList[Link]]
)

object Links {

  // summaryCard is read from the "summary" field
  implicit def LinksDecodeJson: DecodeJson[Links] =
    // Names bind to apply's parameters by position, so this list must follow the case class field
    // order, and swapping two fields of the same type would quietly decode each into the other.
    jdecode11L(Links.apply)("player", "thumbnail", "app", "image", "reader", "survey", "summary", "icon", "logo", "promo", "file")

}
