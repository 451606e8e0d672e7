/*
 * Three-state check outcome, encoded to JSON as a single uppercase string such as "INVALID".
 */
package com.lorvoria.navi.response

import argonaut._, Argonaut._

sealed trait CheckResult {
  def string = this match {
    case Valid   => "VALID"
    case Invalid => "INVALID"
    case Unknown => "UNKNOWN"
  }
}

case object Valid extends CheckResult
case object Invalid extends CheckResult
case object Unknown extends CheckResult

object CheckResult {
  /**
   * Typed as the trait rather than the singleton, so expressions built from these infer
   * CheckResult.
   */
  val valid: CheckResult = Valid
  val invalid: CheckResult = Invalid
  val unknown: CheckResult = Unknown

  implicit def CheckResultEncodeJson: EncodeJson[CheckResult] =
    EncodeJson(_.string.asJson)
}
