package com.lorvoria.navi.data

import com.lorvoria.diamond.service.WireLineConfig
import com.lorvoria.httpdiddy.{HttpConfig, ProxyConfig}
import com.lorvoria.navi.embed.EmbedConfig
import akka.event.LoggingAdapter
import com.lorvoria.newton.Newton
import scalaz.{\/-, -\/}
import scalaz.syntax.applicative._

final case class NaviConfig(wireLineConfig: WireLineConfig,
                            embedConfig: EmbedConfig,
                            cacheConfig: CacheConfig,
                            httpConfig: HttpConfig,
                            proxyConfigOpt: Option[ProxyConfig],
                            log: LoggingAdapter)

object NaviConfig {

  /**
   * Builds NaviConfig only if every sub-config loads; the logger is lifted with pure, so it cannot
   * cause failure.
   */
  def load(config: Newton, log: LoggingAdapter) = {
    val wireLineConfig = WireLineConfig(config)
    val embedConfig = EmbedConfig.load(config)
    val cacheConfig = CacheConfig.load(config)
    // HttpConfig reads its keys relative to "lorvoria.http".
    val httpConfig = config withPrefix ("lorvoria.http", HttpConfig.load)
    // Without an "lorvoria.proxy" section, fall back to loading the proxy from the root config, treating failure as no proxy
    val proxyConfig = config.getObject("lorvoria.proxy") disjunctioned {
      // When the "lorvoria.proxy" section exists, a proxy load error fails the whole config instead
      // of becoming no proxy.
      case \/-(c) => ProxyConfig.load(c).disjunction map (Some(_))
      case -\/(_) => \/- (ProxyConfig.load(config).disjunction.toOption)
    }
    (wireLineConfig |@| embedConfig |@| cacheConfig |@| httpConfig |@| proxyConfig |@| log.pure[Newton.Fig]) (NaviConfig(_, _, _, _, _, _))
  }

}
