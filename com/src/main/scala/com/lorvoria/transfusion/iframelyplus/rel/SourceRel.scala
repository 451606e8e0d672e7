/*
 * Defines a closed set of eight sources for generated HTML or embed configs, and maps each to and
 * from a fixed lowercase name. The JSON codec reads and writes that name, so both functions must
 * stay inverse. The ordering ranks the sources by a fixed number.
 */
package com.lorvoria.transfusion.iframelyplus.rel

import argonaut.Argonaut._
import argonaut._

import scalaz._
import Scalaz._

/**
 * Sealed, so adding a case object means updating fromString, toString and SourceRelOrder together.
 */
sealed trait SourceRel

case object IFramelyRel extends SourceRel

case object OpenGraphRel extends SourceRel

case object TwitterRel extends SourceRel

case object OEmbedRel extends SourceRel

case object Sm4Rel extends SourceRel

case object FallbackRel extends SourceRel

case object ScriptCensorRel extends SourceRel

case object SmartframeCensorRel extends SourceRel

/**
 * The rel or "source" of the information that created either some HTML or an embed config.
 */
object SourceRel {

  /**
   * Typed as SourceRel so that `.some` yields Option[SourceRel] rather than an Option of the
   * singleton type.
   */
  val iframelyRel: SourceRel = IFramelyRel

  val openGraphRel: SourceRel = OpenGraphRel

  val twitterRel: SourceRel = TwitterRel

  val oembedRel: SourceRel = OEmbedRel

  val sm4Rel: SourceRel = Sm4Rel

  val fallbackRel: SourceRel = FallbackRel

  val scriptCensorRel: SourceRel = ScriptCensorRel

  val smartframeCensorRel: SourceRel = SmartframeCensorRel

  /**
   * Matching is exact and case-sensitive, so "OEmbed" or " oembed" gives None.
   */
  def fromString(s: String): Option[SourceRel] = s match {
    case "iframely" => iframelyRel.some
    case "opengraph" => openGraphRel.some
    case "twitter" => twitterRel.some
    case "oembed" => oembedRel.some
    case "sm4" => sm4Rel.some
    case "fallback" => fallbackRel.some
    case "script_censor" => scriptCensorRel.some
    case "smartframe_censor" => smartframeCensorRel.some
    case _ => None
  }

  def toString(r: SourceRel): String = r match {
    case IFramelyRel => "iframely"
    case OpenGraphRel => "opengraph"
    case TwitterRel => "twitter"
    case OEmbedRel => "oembed"
    case Sm4Rel => "sm4"
    case FallbackRel => "fallback"
    case ScriptCensorRel => "script_censor"
    case SmartframeCensorRel => "smartframe_censor"
  }

  /**
   * Decoding "rss" fails with "rss was not a source rel" plus the cursor history, and a non-string
   * value fails already at as[String].
   */
  implicit def SourceRelCodecJson: CodecJson[SourceRel] =
    CodecJson(
      (r: SourceRel) => toString(r).asJson,
        c => c.as[String].flatMap(s =>
          fromString(s).fold(DecodeResult.fail[SourceRel](s"$s was not a source rel", c.history))(DecodeResult.ok)
        )
    )

  /**
   * Ranks are distinct, so the order is total; OpenGraphRel (1) sorts before OEmbedRel (3).
   */
  implicit val SourceRelOrder: Order[SourceRel] = Order.orderBy((r: SourceRel) => r match {
    case IFramelyRel => 0
    case OpenGraphRel => 1
    case TwitterRel => 2
    case OEmbedRel => 3
    case Sm4Rel => 4
    case FallbackRel => 5
    case ScriptCensorRel => 6
    case SmartframeCensorRel => 7
  })

}
