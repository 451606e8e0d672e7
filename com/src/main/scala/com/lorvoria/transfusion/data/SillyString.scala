/*
 * Wraps an optional non-empty string so callers can treat it as one plain string value. The
 * companion builds values from NonEmptyString or raw strings, and supplies Argonaut JSON codecs
 * over the inner option. It also supplies a scalaz monoid that keeps the first present value.
 */
package com.lorvoria
package transfusion
package data

import _root_.argonaut._, Argonaut._
import data.NonEmptyString._

import scalaz.Monoid

final case class SillyString(option: Option[NonEmptyString]) {

  def getOrElse(nes: NonEmptyString): NonEmptyString =
    option.getOrElse(nes)

  def orOption(o: Option[NonEmptyString]): SillyString =
    SillyString(option orElse o)

  def or(nes: NonEmptyString): SillyString =
    SillyString(option orElse Some(nes))

  /**
   * Renders the absent case as "" rather than "None".
   */
  override def toString: String =
    option.fold("")(_.string)
}

// A String that doesn't care whether it is empty or None.
// It is just a String, get over it.
object SillyString {

  def emptySS: SillyString =
    SillyString(None)

  def silly(nes: NonEmptyString): SillyString =
    SillyString(Some(nes))

  def parseSilly(s: String): SillyString =
    SillyString(parseNonEmptyString(s))

  def parseSillyOption(s: Option[String]): SillyString =
    SillyString(s flatMap parseNonEmptyString)

  implicit def SillyStringEncodeJson: EncodeJson[SillyString] =
    implicitly[EncodeJson[Option[NonEmptyString]]].contramap(_.option)

  implicit def SillyStringDecodeJson: DecodeJson[SillyString] =
    // A JSON null or absent field gives the empty value; any string goes through
    // parseNonEmptyString.
    DecodeJson.withReattempt(c => c.as[Option[String]] map (s => parseSillyOption(s)))

  implicit def SillyStringMonoid: Monoid[SillyString] = new Monoid[SillyString] {
    def zero: SillyString =
      emptySS

    // Left-biased: appending silly(a) and silly(b) gives silly(a); f2 is by-name and evaluated
    // only when f1 is empty.
    def append(f1: SillyString, f2: => SillyString): SillyString =
      SillyString(f1.option orElse f2.option)
  }
}
