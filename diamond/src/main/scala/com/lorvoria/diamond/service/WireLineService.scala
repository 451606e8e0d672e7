/*
 * Supplies an actor with its allowed-origin list, fetched from a URL or read from inline config,
 * depending on which config type the implementer supplies.
 */
package com.lorvoria.diamond.service

import akka.actor.{ActorSystem, Actor}
import com.lorvoria.diamond.origins.WireLine
import akka.event.LoggingAdapter
import scalaz._
import Scalaz._
import com.lorvoria.diamond.data.parsing.AllowedOrigin

trait WireLineService extends OnPremService with Actor {
  implicit val actorSystem: ActorSystem = context.system

  val log: LoggingAdapter

  def wireLineConfig: WireLineConfig

  /**
   * Being lazy, the list is built on first access, after the implementer's log and wireLineConfig
   * exist, and is then reused.
   */
  lazy val allowedOrigins: IList[AllowedOrigin] =
    wireLineConfig match {
      case derrickConfig: DerrickWireLineConfig =>
        WireLine.retrieveOrigins(derrickConfig.allowedOriginsUrl, log)
      case inlineConfig: InlineWireLineConfig =>
        inlineConfig.allowedOrigins
    }
}
