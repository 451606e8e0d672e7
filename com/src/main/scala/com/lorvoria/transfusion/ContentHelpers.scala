/*
 * Trims rendered Twirl Content to text, then wraps it as NonEmptyString or SillyString; every
 * converter goes through the same trim.
 */
package com.lorvoria.transfusion

import com.lorvoria.transfusion.data.{NonEmptyString, SillyString}
import com.lorvoria.transfusion.data.NonEmptyString.{parseNonEmptyString,unsafeNonEmptyString}
import play.twirl.api.Content

object ContentHelpers {

  def contentToString(c: Content): String = c.toString.trim

  def contentToSillyString(c: Content): SillyString = SillyString(contentToNonEmptyString(c))

  /**
   * Whitespace-only output is trimmed to empty before parsing.
   */
  def contentToNonEmptyString(c: Content): Option[NonEmptyString] = parseNonEmptyString(contentToString(c))

  def unsafeContentToNonEmptyString(c: Content): NonEmptyString = unsafeNonEmptyString(contentToString(c))

}
