/*
 * Runs the service's routes inside an Akka actor, mixing NaviService with WireLineService and
 * supplying their settings and logger from the single NaviConfig passed in.
 */
package com.lorvoria
package navi
package service

import akka.actor.ActorRefFactory
import com.lorvoria.diamond.service.WireLineService
import com.lorvoria.navi.data.NaviConfig
import com.lorvoria.httpdiddy.HttpClient

class NaviServiceActor(override val naviConfig: NaviConfig, val httpClient: HttpClient) extends NaviService with WireLineService {
  implicit val actorSys = context.system

  def wireLineConfig = naviConfig.wireLineConfig

  override def cacheConfig = naviConfig.cacheConfig

  val log = naviConfig.log

  implicit def actorRefFactory: ActorRefFactory = context

  /**
   * Any asynchronous work here that needs an implicit ExecutionContext runs on the actor system's
   * dispatcher.
   */
  implicit def executionContext = actorSys.dispatcher

  /**
   * Every message this actor receives is handed to the combined routes.
   */
  def receive = runRoute(routes)
}
