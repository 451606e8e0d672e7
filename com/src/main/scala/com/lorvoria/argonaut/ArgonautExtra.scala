/*
 * Provides Argonaut JSON codecs for scalaz types: a `\&/` codec that stores the two sides under
 * two named fields, and implicit `ISet` codecs that go through `IList`.
 */
package com.lorvoria.argonaut

import argonaut.{EncodeJson, DecodeResult, HCursor, Json, CodecJson, DecodeJson}
import argonaut.Argonaut._
import argonaut.ArgonautScalaz._
import scalaz.{\&/, Order, ISet, IList}
import scalaz.\&/.{Both, That, This}
import scalaz.syntax.foldable._

object ArgonautExtra {

  /**
   * Encodes both sides as optional fields. Decoding reads each field as an `Option`, then
   * `decodeOpts` picks the case, e.g. `{aField: 1, bField: null}` gives `This(1)`.
   */
  def theseCodecJson[A: CodecJson, B: CodecJson](aField: JsonString, bField: JsonString): CodecJson[A \&/ B] = {
    def decodeOpts(c: HCursor, aOpt: Option[A], bOpt: Option[B]): DecodeResult[A \&/ B] = (aOpt, bOpt) match {
      // A value must have at least one side, so missing both fails.
      case (None, None) => DecodeResult.fail(s"Both $aField and $bField were null!", c.history)
      case (Some(a), None) => DecodeResult.ok(This(a))
      case (None, Some(b)) => DecodeResult.ok(That(b))
      case (Some(a), Some(b)) => DecodeResult.ok(Both(a, b))
    }

    CodecJson(
      (t: A \&/ B) => Json(aField := t.a, bField := t.b),
      c => for {
        a     <- (c --\ aField).as[Option[A]]
        b     <- (c --\ bField).as[Option[B]]
        theseC <- decodeOpts(c, a, b)
      }
      yield theseC
    )
  }

  implicit def ISetEncodeJson[A: Order: EncodeJson]: EncodeJson[ISet[A]] =
    EncodeJson(s => s.toIList.jencode)

  implicit def ISetDecodeJson[A: Order: DecodeJson]: DecodeJson[ISet[A]] =
    // `fromFoldable` orders the elements by `Order`, so duplicate array entries collapse into one.
    DecodeJson(c => c.as[IList[A]].map(ISet.fromFoldable(_)))

}
