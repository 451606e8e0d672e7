// Replacement for argonaut-scalaz's ArgonautScalaz, which no registry serves for Scala 2.11:
// only the codecs this project uses, for scalaz's IList and NonEmptyList as JSON arrays.
package argonaut

import scalaz.{IList, NonEmptyList}

object ArgonautScalaz {

  implicit def IListEncodeJson[A: EncodeJson]: EncodeJson[IList[A]] =
    EncodeJson(l => Json.jArray(l.toList.map(EncodeJson.of[A].encode)))

  implicit def IListDecodeJson[A: DecodeJson]: DecodeJson[IList[A]] =
    DecodeJson.CanBuildFromDecodeJson[A, List].map(IList.fromList)

  implicit def NonEmptyListEncodeJson[A: EncodeJson]: EncodeJson[NonEmptyList[A]] =
    IListEncodeJson[A].contramap(_.list)

  implicit def NonEmptyListDecodeJson[A: DecodeJson]: DecodeJson[NonEmptyList[A]] =
    DecodeJson(c => IListDecodeJson[A].decode(c).flatMap(_.toNel.fold(
      DecodeResult.fail[NonEmptyList[A]]("[A]NonEmptyList[A]", c.history))(DecodeResult.ok)))

}
