/*
 * Models a dimension as unbounded, as one fixed pixel size, or as constrained by a minimum, a
 * maximum or both, and converts it to and from JSON. Encoding and decoding hinge on a "type"
 * string field, which selects the other fields that are written or read. Prisms give optional
 * access to each case, and fromIFramely builds a value from three optional widths.
 */
package com.lorvoria.transfusion.iframelyplus

import argonaut.Argonaut._
import argonaut.{DecodeResult, CodecJson, Json}
import com.lorvoria.argonaut.ArgonautExtra
import scalaz.\&/
import scalaz.\&/._
import scalaz.std.string._
import scalaz.syntax.equal._
import monocle.Prism

final case class MinPixels(pixels: Int)
final case class MaxPixels(pixels: Int)

sealed trait DimensionBounds
case object DimensionUnbounded extends DimensionBounds
final case class DimensionFixed(pixels: Int) extends DimensionBounds
/**
 * The These type lets a constraint hold only a minimum, only a maximum, or both, so a constraint
 * with neither bound cannot be built.
 */
final case class DimensionConstrained(bounds: MinPixels \&/ MaxPixels) extends DimensionBounds

object DimensionBounds {

  implicit def MinPixelsCodec: CodecJson[MinPixels] = CodecJson.derived[Int].xmap(MinPixels.apply)(_.pixels)

  implicit def MaxPixelsCodec: CodecJson[MaxPixels] = CodecJson.derived[Int].xmap(MaxPixels.apply)(_.pixels)

  val constrainedBoundsCodec: CodecJson[MinPixels \&/ MaxPixels] = ArgonautExtra.theseCodecJson("min_pixels", "max_pixels")

  val dimensionBoundsUnboundedType = "unbounded"
  val dimensionBoundsFixedType = "fixed"
  val dimensionBoundsConstrainedType = "constrained"

  implicit def DimensionBoundsCodecJson: CodecJson[DimensionBounds] = CodecJson({
    case DimensionUnbounded =>
      Json("type" := dimensionBoundsUnboundedType)
    case DimensionFixed(p) =>
      Json("type" := dimensionBoundsFixedType, "pixels" := p)
    case DimensionConstrained(t) =>
      // pad turns the These into a pair of Options, so This(MinPixels(200)) writes min_pixels from
      // Some(200) and max_pixels from None.
      Json("type" := dimensionBoundsConstrainedType, "min_pixels" := t.pad._1, "max_pixels" := t.pad._2)
  }, c => (c --\ "type").as[String].flatMap {
    case t if t === dimensionBoundsUnboundedType => DecodeResult.ok(DimensionUnbounded)
    case t if t === dimensionBoundsConstrainedType => DimensionConstrainedDecodeJson.decode(c)
    case t if t === dimensionBoundsFixedType => DimensionFixedDecodeJson.decode(c)
    // Any other type string fails decoding and carries the cursor history.
    case t => DecodeResult.fail(s"Unknown dimension type: $t", c.history)
  })

  def DimensionFixedDecodeJson: argonaut.DecodeJson[DimensionBounds] = jdecode1L[Int, DimensionBounds](DimensionFixed.apply)("pixels")

  def DimensionConstrainedDecodeJson: argonaut.DecodeJson[DimensionBounds] = constrainedBoundsCodec.map(DimensionConstrained.apply)

  def dimensionFixed: Prism[DimensionBounds, Int] =
    Prism[DimensionBounds, Int] {
      case DimensionFixed(p) => Some(p)
      case _ => None
    }(DimensionFixed.apply)

  def dimensionConstrained: Prism[DimensionBounds, MinPixels \&/ MaxPixels] =
    Prism[DimensionBounds, MinPixels \&/ MaxPixels] {
      case DimensionConstrained(w) => Some(w)
      case _ => None
    }(DimensionConstrained.apply)

  def dimensionUnbounded: Prism[DimensionBounds, Unit] =
    Prism[DimensionBounds, Unit] {
      case DimensionUnbounded => Some(())
      case _ => None
    }(_ => DimensionUnbounded)

  def fromIFramely(fixedWidth: Option[Int], minWidth: Option[Int], maxWidth: Option[Int]) = (fixedWidth, minWidth, maxWidth) match {
    case (None, None, None) =>
      DimensionUnbounded
    // A fixed width wins over any minimum or maximum, so (Some(300), Some(100), None) gives
    // DimensionFixed(300).
    case (Some(f), _, _) =>
      DimensionFixed(f)
    case (_, Some(min), None) =>
      DimensionConstrained(This(MinPixels(min)))
    case (_, None, Some(max)) =>
      DimensionConstrained(That(MaxPixels(max)))
    case (_, Some(min), Some(max)) =>
      DimensionConstrained(Both(MinPixels(min), MaxPixels(max)))
  }

  /**
   * Same match as the dimensionFixed prism's getOption, written as a plain function: it yields
   * Some pixels only for a fixed bound.
   */
  def fixedPixels(b: DimensionBounds): Option[Int] =
    b match {
      case DimensionFixed(p) => Some(p)
      case _ => None
    }
}
