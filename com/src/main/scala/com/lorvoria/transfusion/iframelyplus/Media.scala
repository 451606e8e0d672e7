/*
 * Models embed media as either a fixed pixel size or responsive dimension bounds, with an Argonaut
 * JSON codec, Monocle prisms for each case, and conversions from the iframely media model and to
 * and from plain width/height pairs. Encoding writes a "type" tag; decoding reads that tag first
 * and then hands the same cursor to the matching case decoder.
 */
package com.lorvoria.transfusion.iframelyplus

import argonaut._, Argonaut._
import scalaz.std.string._
import scalaz.syntax.equal._

sealed trait Media
final case class MediaResponsive(aspectRatio: Option[Double], paddingBottom: Option[Int], width: DimensionBounds, height: DimensionBounds) extends Media
final case class MediaFixed(width: Int, height: Int, paddingBottom: Option[Int]) extends Media

object Media {

  import monocle._

  val mediaFixedType: String = "fixed"
  val mediaResponsiveType: String = "responsive"

  /**
   * A missing or non-string "type" fails before dispatch, and a tag matching neither constant
   * fails with the tag in the message.
   */
  implicit def MediaCodecJson: CodecJson[Media] =
    CodecJson({
      case MediaResponsive(aspectRatio, paddingBottom, width, height) =>
        Json("type" := mediaResponsiveType
          , "aspect_ratio" := aspectRatio
          , "padding_bottom" := paddingBottom
          , "width" := width
          , "height" := height)
      case MediaFixed(width, height, paddingBottom) =>
        Json("type" := mediaFixedType
          , "width" := width
          , "height" := height
          , "padding_bottom" := paddingBottom)
    }, c => (c --\ "type").as[String].flatMap(t =>
      if(t === mediaFixedType)
        MediaFixedDecodeJson.decode(c)
      else if(t === mediaResponsiveType)
        MediaResponsiveDecodeJson.decode(c)
      else
        DecodeResult.fail[Media](s"Unknown media type: $t", c.history)))

  /**
   * Ignores the "type" field, so it relies on the caller having already checked the tag.
   */
  def MediaFixedDecodeJson: DecodeJson[Media] =
    jdecode3L[Int, Int, Option[Int], Media](MediaFixed.apply)("width", "height", "padding_bottom")

  def MediaResponsiveDecodeJson: DecodeJson[Media] =
    jdecode4L[Option[Double], Option[Int], DimensionBounds, DimensionBounds, Media](MediaResponsive.apply)("aspect_ratio", "padding_bottom", "width", "height")

  // Prisms
  def mediaResponsive: Prism[Media, (Option[Double], Option[Int], DimensionBounds, DimensionBounds)] = Prism[Media, (Option[Double], Option[Int], DimensionBounds, DimensionBounds)]{
    case MediaResponsive(aspectRatio, paddingBottom, width, height) => Some((aspectRatio, paddingBottom, width, height))
    case _ => None
  }((MediaResponsive.apply _).tupled)

  def mediaFixed: Prism[Media, (Int, Int, Option[Int])] = Prism[Media, (Int, Int, Option[Int])]{
    case MediaFixed(width, height, paddingBottom) => Some((width, height, paddingBottom))
    case _ => None
  }((MediaFixed.apply _).tupled)

  // Utilities
  import com.lorvoria.transfusion.iframely.{Media => IMedia}
  /**
   * Only the presence of both width and height makes the result fixed: width 640 and height 360
   * give MediaFixed(640, 360, paddingBottom), dropping aspect ratio and min/max bounds. Otherwise
   * each axis builds its own bounds from value, min and max.
   */
  def fromIFramely(m: IMedia): Media = {
    val fixedDims =
      for {
        w <- m.width
        h <- m.height
      } yield (w, h)
    fixedDims match {
      case Some((w, h)) => MediaFixed(w, h, m.paddingBottom)
      case _ =>
        MediaResponsive(m.aspectRatio, m.paddingBottom, DimensionBounds.fromIFramely(m.width, m.minWidth, m.maxWidth), DimensionBounds.fromIFramely(m.height, m.minHeight, m.maxHeight))
    }
  }

  /**
   * When either side is absent, the present side still feeds its bounds, with no aspect ratio or
   * padding.
   */
  def fromWidthHeight(wOpt: Option[Int], hOpt: Option[Int]): Media = {
    (wOpt, hOpt) match {
      case (Some(w), Some(h)) =>
        MediaFixed(w, h, None)
      case _ =>
        MediaResponsive(None, None, DimensionBounds.fromIFramely(wOpt, None, None), DimensionBounds.fromIFramely(hOpt, None, None))
    }
  }

  def toWidthHeight(m: Media): (Option[Int], Option[Int]) = {
    m match {
      // Padding is added to the height, so MediaFixed(640, 360, Some(20)) gives (Some(640),
      // Some(380)).
      case MediaFixed(w, h, pb) => (Some(w), Some(h + pb.getOrElse(0)))
      case MediaResponsive(_, _, w, h) => (DimensionBounds.fixedPixels(w), DimensionBounds.fixedPixels(h))
    }
  }
}
