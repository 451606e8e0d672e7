/*
 * Starts the service inside a servlet container: builds an actor system named after Info.name,
 * loads Newton settings into a NaviConfig, creates an HttpClient from that config and starts a
 * NaviServiceActor holding both. Fields initialise top to bottom, each using those above, so
 * reordering them breaks startup.
 */
package com.lorvoria.navi

import com.lorvoria.httpdiddy.HttpClient
import com.lorvoria.navi.data.NaviConfig
import com.lorvoria.navi.service.NaviServiceActor
import com.lorvoria.newton.Newton
import spray.servlet.WebBoot
import akka.actor.{Props, ActorSystem}
import akka.event.{LoggingAdapter, Logging}

/** Our application's entry point.
  *
  */
class NaviBoot extends WebBoot {

  implicit val system = ActorSystem(Info.name)
  val log: LoggingAdapter = Logging.getLogger(system, getClass)

  // Load newton or fail
  val newton = Newton.loadNewtonOrThrow(log.error).unsafePerformIO()

  /**
   * Errors are logged, then thrown, aborting startup.
   */
  val config = Newton.wrapFig(NaviConfig.load(newton, log)).unfig[NaviConfig](errorMsg => {
    log.error("Configuration error:")
    log.error(errorMsg)
    throw new Exception(errorMsg)
  })

  log info("Config loaded successfully: {}", config)

  val httpClient = HttpClient(config.httpConfig, config.proxyConfigOpt,
    HttpClient.onCertError(
      log.warning("*** error validating SSL certificate, consider enabling lorvoria.http.trust-all-cert config option ***")
    )
  )

  // Create and start our service actor
  val props = Props create(classOf[NaviServiceActor], config, httpClient)
  /**
   * WebBoot hands incoming requests to this actor.
   */
  val serviceActor = system.actorOf(props)

  system.registerOnTermination(system.log.info("System termination"))
}
