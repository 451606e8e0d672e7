package com.lorvoria.navi.embed

import com.lorvoria.newton.Newton
import com.lorvoria.newton.Newton.Fig

import scalaz._, Scalaz._

/** Complete configuration to be sourced from typesafe config for embed services. */
final case class EmbedConfig(iframelyConfig: Option[IFramelyConfig], customPlugins: CustomPlugins)

/**
 * Both parts load from the same Newton and are joined in EmbedConfig field order.
 */
object EmbedConfig {
  def load(config: Newton): Fig[EmbedConfig] = {
    val iFramelyConfig = IFramelyConfig.load(config)
    val customPlugins = CustomPlugins.load(config)
    (iFramelyConfig |@| customPlugins)(EmbedConfig.apply)
  }
}
