package com.lorvoria.navi.data

import com.lorvoria.newton.Newton
import Newton._
import scala.concurrent.duration._
import scalaz.syntax.applicative._

/** Configuration values for the cache to be used for caching link status.
  *
  * @param capacity the total capacity of the cache
  * @param timeToLive the length of time elements should remain in the cache
  * @param timeToIdle the length of time elements that are idle (not read / written) should be removed from the cache
  */
final case class CacheConfig(capacity: Int,
                       timeToLive: Duration,
                       timeToIdle: Duration
                        )

object CacheConfig {

  /**
   * Combines all three lookups. The result is a CacheConfig only if every key loads.
   */
  def load(config: Newton): Fig[CacheConfig] = {
    val cap = config.getInt("lorvoria.link-checking.cache.capacity")
    // Values are whole seconds, so 300 becomes a 300-second (5-minute) Duration.
    val ttl = config.getLong("lorvoria.link-checking.cache.timeToLiveInSeconds").map(_ seconds)
    val tti = config.getLong("lorvoria.link-checking.cache.timeToIdleInSeconds").map(_ seconds)
    (cap |@| ttl |@| tti)(CacheConfig.apply)
  }

}
