/*
 * Builds the allowed-origins setting from configuration as one of two variants: a URL string, or
 * an inline list of parsed origins.
 */
package com.lorvoria.diamond.service

import com.lorvoria.diamond.data.parsing.{AllowedOrigin, OriginParsing}
import com.typesafe.config.ConfigException, ConfigException.BadValue

import scalaz._, Scalaz._
import com.lorvoria.newton, newton.Newton

sealed trait WireLineConfig

object WireLineConfig {

  def derrickWireLineConfig(url: String): WireLineConfig = DerrickWireLineConfig(url)
  def inlineWireLineConfig(ogs: IList[AllowedOrigin]): WireLineConfig = InlineWireLineConfig(ogs)

  def apply(newton: Newton): Newton.Fig[WireLineConfig] = {
    val derrickUrlLoc = "lorvoria.allowed-origins.url"
    val originsLoc = "lorvoria.allowed-origins.origins"
    val allowedOriginsUrl = newton.getString(derrickUrlLoc).map(derrickWireLineConfig)
    // Each origin is parsed into a ValidationNel, so traverseU collects every bad entry rather
    // than stopping at the first; each failure becomes a BadValue naming this path and the
    // offending string.
    val allowedOrigins: Newton.Fig[WireLineConfig] = newton.getStringList(originsLoc).disjunctioned(
      _ flatMap (_ traverseU {
        origin => OriginParsing.parseAllowedOrigin(origin).leftMap(error =>
          (new BadValue(originsLoc, "value: \"" + origin + "\":" + error)): ConfigException).validationNel
      } disjunction)
    ).map(inlineWireLineConfig)
    // Joins both readings through the Plus instance of Newton.Fig, with the URL variant on the
    // left.
    allowedOriginsUrl <+> allowedOrigins
  }

}
final case class DerrickWireLineConfig(
  allowedOriginsUrl: String
) extends WireLineConfig

final case class InlineWireLineConfig(
  allowedOrigins: IList[AllowedOrigin]
) extends WireLineConfig
