/*
 * Wraps a trimmed, non-blank String, with runtime parsing, a compile-time check for literals and
 * Argonaut JSON codecs. The macro and the decoder both validate through parseNonEmptyString before
 * building values with unsafeNonEmptyString.
 */
package com.lorvoria.transfusion.data

import language.experimental.macros

import scala.reflect.macros.whitebox.Context

sealed abstract case class NonEmptyString(string: String) {

  override def toString = string

}

object NonEmptyString {

  def parseNonEmptyString(s: String): Option[NonEmptyString] =
    // Trims, then keeps only non-empty results, so "  a " gives Some("a") and "   " gives None.
    Some(s.trim).filter(!_.isEmpty).map(unsafeNonEmptyString)

  def unsafeNonEmptyString(s: String): NonEmptyString =
    // Trims but never checks for emptiness, so callers must validate the input first.
    new NonEmptyString(s.trim) {}

  def nonEmptyString(s: String): NonEmptyString =
    macro Macros.nonEmptyString

  class Macros(val c: Context) {
    import c.universe._

    def nonEmptyString(s: c.Expr[String]): Tree = {
      s. tree match {
        // Only a string literal is accepted: a blank one aborts compilation, and any other is
        // spliced into an unsafeNonEmptyString call.
        case Literal(Constant(s2: String)) => parseNonEmptyString(s2).fold[Tree](
          c.abort(c.enclosingPosition, "NonEmptyString is empty"))(_ =>
          q"_root_.com.lorvoria.transfusion.data.NonEmptyString.unsafeNonEmptyString($s2)"
          )
        case _ =>
          c.abort(c.enclosingPosition, """This is a macro to guarantee a string is nonempty at compile time.
Use NonEmptyString.parseNonEmptyString to validate a String at runtime.""")
      }
    }
  }

  import argonaut._, Argonaut._

  implicit def NonEmptyStringEncodeJson: EncodeJson[NonEmptyString] =
    implicitly[EncodeJson[String]] contramap (_.string)

  implicit def NonEmptyStringDecodeJson: DecodeJson[NonEmptyString] =
    // Non-strings fail inside as[String], and a blank string fails with the cursor history.
    DecodeJson(c => c.as[String] flatMap (s =>
      parseNonEmptyString(s).fold(DecodeResult.fail[NonEmptyString]("String was empty", c.history))(DecodeResult.ok)))

}
