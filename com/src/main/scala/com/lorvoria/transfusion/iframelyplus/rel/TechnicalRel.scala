/*
 * Models six technical rel flags as a closed set, maps each one to a lowercase string that JSON
 * encoding and decoding use, and gives them a fixed sort order.
 */
package com.lorvoria.transfusion.iframelyplus.rel

import argonaut._
import Argonaut._

import scalaz._
import Scalaz._

sealed trait TechnicalRel

case object FlashRel extends TechnicalRel
case object Html5Rel extends TechnicalRel
case object GifvRel extends TechnicalRel
case object InlineRel extends TechnicalRel
case object SslRel extends TechnicalRel
case object AutoplayRel extends TechnicalRel

object TechnicalRel {

  /**
   * Matching is exact and case-sensitive, so "Flash" or " ssl" yields None.
   */
  def fromString(s: String): Option[TechnicalRel] = s match {
    case "flash" => Some(FlashRel)
    case "html5" => Some(Html5Rel)
    case "gifv" => Some(GifvRel)
    case "inline" => Some(InlineRel)
    case "ssl" => Some(SslRel)
    case "autoplay" => Some(AutoplayRel)
    case _ => None
  }

  def toString(r: TechnicalRel): String = r match {
    case FlashRel => "flash"
    case Html5Rel => "html5"
    case GifvRel => "gifv"
    case InlineRel => "inline"
    case SslRel => "ssl"
    case AutoplayRel => "autoplay"
  }

  implicit def TechnicalRelCodecJson: CodecJson[TechnicalRel] =
    CodecJson(
      (x: TechnicalRel) => toString(x).jencode,
      c => c.as[String].flatMap {
        s => TechnicalRel.fromString(s) match {
          case Some(rel) => DecodeResult.ok(rel)
          case None => DecodeResult.fail(s"$s was not a technical rel", c.history)
        }
      }
    )

  /**
   * Html5Rel ranks lowest and FlashRel highest, so sorting FlashRel and SslRel gives SslRel first.
   */
  implicit val TechnicalRelOrder: Order[TechnicalRel] = Order.orderBy {
    case Html5Rel => 0
    case GifvRel => 1
    case InlineRel => 2
    case SslRel => 3
    case AutoplayRel => 4
    case FlashRel => 5
  }

}
