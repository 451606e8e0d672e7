/*
 * Models an iframely app entry, which Argonaut decodes from a JSON object.
 */
package com.lorvoria.transfusion.iframely

import argonaut._, Argonaut._
import com.lorvoria.transfusion.data.{NonEmptyString, SillyString}

final case class App(media: Option[Media], rel: Rel, mimeType: NonEmptyString, html: NonEmptyString, href: SillyString)

object App {

  implicit def AppDecodeJson: DecodeJson[App] =
    // Keys pair with constructor arguments by position, so the JSON key "type" fills mimeType.
    jdecode5L(App.apply)("media", "rel", "type", "html", "href")

}
