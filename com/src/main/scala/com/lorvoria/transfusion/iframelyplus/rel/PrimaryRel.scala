/*
 * Defines a closed set of eleven rel kinds, with string conversion, an Argonaut JSON codec and a
 * scalaz ordering. fromString and toString map the same eleven lowercase names in both directions,
 * and the codec is built on them. Encoding writes the name as a JSON string, and decoding reads a
 * string back into a rel. The ordering ranks rels by a fixed number that does not follow
 * declaration order.
 */
package com.lorvoria
package transfusion
package iframelyplus
package rel

import _root_.argonaut.{DecodeResult, CodecJson}

import scalaz._, Scalaz._

sealed trait PrimaryRel

case object PlayerRel extends PrimaryRel
case object ThumbnailRel extends PrimaryRel
case object ImageRel extends PrimaryRel
case object ReaderRel extends PrimaryRel
case object FileRel extends PrimaryRel
case object SurveyRel extends PrimaryRel
case object AppRel extends PrimaryRel
case object SummaryRel extends PrimaryRel
case object IconRel extends PrimaryRel
case object LogoRel extends PrimaryRel
case object PromoRel extends PrimaryRel

object PrimaryRel {
  /**
   * Each val is typed as the trait rather than the singleton, so expressions built from it infer
   * PrimaryRel.
   */
  val playerRel: PrimaryRel = PlayerRel
  val thumbnailRel: PrimaryRel = ThumbnailRel
  val imageRel: PrimaryRel = ImageRel
  val readerRel: PrimaryRel = ReaderRel
  val fileRel: PrimaryRel = FileRel
  val surveyRel: PrimaryRel = SurveyRel
  val appRel: PrimaryRel = AppRel
  val summaryRel: PrimaryRel = SummaryRel
  val iconRel: PrimaryRel = IconRel
  val logoRel: PrimaryRel = LogoRel
  val promoRel: PrimaryRel = PromoRel

  /**
   * Matching is exact and case-sensitive, so "Player" or " player" gives None.
   */
  def fromString(s: String): Option[PrimaryRel] = {
    if (s == "player") Some(playerRel)
    else if (s == "thumbnail") Some(thumbnailRel)
    else if (s == "image") Some(imageRel)
    else if (s == "reader") Some(readerRel)
    else if (s == "file") Some(fileRel)
    else if (s == "survey") Some(surveyRel)
    else if (s == "app") Some(appRel)
    else if (s == "summary") Some(summaryRel)
    else if (s == "icon") Some(iconRel)
    else if (s == "logo") Some(logoRel)
    else if (s == "promo") Some(promoRel)
    else None
  }

  /**
   * fromString(toString(r)) is Some(r) for every rel, which the codec's decode-after-encode relies
   * on.
   */
  def toString(r: PrimaryRel): String = r match {
    case PlayerRel => "player"
    case ThumbnailRel => "thumbnail"
    case ImageRel => "image"
    case ReaderRel => "reader"
    case FileRel => "file"
    case SurveyRel => "survey"
    case AppRel => "app"
    case SummaryRel => "summary"
    case IconRel => "icon"
    case LogoRel => "logo"
    case PromoRel => "promo"
  }

  import _root_.argonaut._, Argonaut._
  /**
   * Decoding "logo" yields LogoRel; "video" fails with "video was not a primary rel" and the
   * cursor history; a non-string fails inside as[String].
   */
  implicit def PrimaryRelCodecJson: CodecJson[PrimaryRel] = CodecJson[PrimaryRel](
    toString(_).jencode
  , c => c.as[String].flatMap(s => fromString(s).fold(
      DecodeResult.fail[PrimaryRel](s"$s was not a primary rel", c.history)
    )(DecodeResult.ok(_))))

  // Fixed rank of each rel
  implicit val PrimaryRelOrder: Order[PrimaryRel] =
    // Lower numbers sort first, so sorting FileRel, ImageRel, PlayerRel gives PlayerRel, ImageRel,
    // FileRel.
    Order.orderBy({
      case PlayerRel => 0
      case AppRel => 1
      case SurveyRel => 2
      case ImageRel => 3
      case ReaderRel => 4
      case SummaryRel => 5
      case PromoRel => 6
      case ThumbnailRel => 7
      case LogoRel => 8
      case IconRel => 9
      case FileRel => 10
    })

}
