package com.lorvoria.diamond.data

import argonaut._, ArgonautScalaz._
import scalaz.IList

/**
 * What an allowed-origins service answers: a plain JSON array of origin templates.
 */
final case class AllowedOrigins(value: IList[String])

object AllowedOrigins {
  implicit def AllowedOriginsDecodeJson: DecodeJson[AllowedOrigins] =
    implicitly[DecodeJson[IList[String]]].map(AllowedOrigins(_))
}
