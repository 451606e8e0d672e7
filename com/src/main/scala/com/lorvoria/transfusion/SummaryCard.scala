/*
 * Builds a summary card from optional fields and succeeds only when a title exists along with a
 * thumbnail, a description or both.
 */
package com.lorvoria.transfusion

import com.lorvoria.transfusion.data.{NonEmptyString, SillyString}
import scalaz._, Scalaz._

final case class SummaryCard(iri: NonEmptyString,
                             title: NonEmptyString,
                             thumbNailAndOrDesc: NonEmptyString \&/ NonEmptyString,
                             author: SillyString,
                             websiteName: SillyString)

object SummaryCard {

  // Needs a title and at least one of thumbnail or description.
  def build(iri: NonEmptyString,
    title: SillyString,
    thumbnail: SillyString,
    author: SillyString,
    websiteName: SillyString,
    description: SillyString
  ): Option[SummaryCard] = (title.option |@| thumbnail.option.align(description.option))(SummaryCard(iri, _, _, author, websiteName))

}
