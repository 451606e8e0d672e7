/*
 * Decodes a JSON object of optional size and aspect values into Media.
 */
package com.lorvoria.transfusion.iframely

import argonaut._, Argonaut._

final case class Media(aspectRatio: Option[Double], paddingBottom: Option[Int], width: Option[Int], height: Option[Int], minWidth: Option[Int], minHeight: Option[Int], maxWidth: Option[Int], maxHeight: Option[Int])

object Media {
  implicit def MediaDecodeJson: DecodeJson[Media] =
    // Keys pair with constructor parameters by position, so reordering either list swaps fields;
    // missing or null keys decode to None.
    jdecode8L(Media.apply)("aspect-ratio", "padding-bottom", "width", "height", "min-width", "min-height", "max-width", "max-height")
}
