/*
 * Decodes a JSON array of strings into Rel through the ArgonautScalaz IList decoder.
 */
package com.lorvoria.transfusion.iframely

import scalaz._, Scalaz._

import argonaut._, ArgonautScalaz._

final case class Rel(toList: IList[String])

object Rel {
  implicit def RelDecodeJson: DecodeJson[Rel] = implicitly[DecodeJson[IList[String]]].map(Rel(_))
}
