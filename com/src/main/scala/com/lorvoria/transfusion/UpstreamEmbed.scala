package com.lorvoria.transfusion

import argonaut._
import Argonaut._

sealed trait UpstreamEmbed

final case class UpstreamOEmbed(o: OEmbed) extends UpstreamEmbed

final case class UpstreamIFramelyPlus(i: IFramelyPlus) extends UpstreamEmbed

object UpstreamEmbed {
  // A missing "type" field means an IFramelyPlus payload; any type value means oEmbed
  implicit def UpstreamEmbedCodecJson: CodecJson[UpstreamEmbed] = CodecJson ({
    // Encodes without a tag, so decoding relies on the payload's own "type" field.
    case UpstreamOEmbed(oe) => oe.asJson
    case UpstreamIFramelyPlus(ip) => ip.asJson
  }, c => c.--\("type").as[Option[String]].flatMap({
    // A null "type" also lands here; a non-string "type" fails decoding.
    case None => c.as[IFramelyPlus].map(UpstreamIFramelyPlus(_))
    case Some(_) => c.as[OEmbed].map(UpstreamOEmbed(_))
  }))

}
