package com.lorvoria.diamond.origins

import akka.actor.ActorSystem
import akka.event.LoggingAdapter
import com.lorvoria.argonaut.integration.ArgonautSupport._
import com.lorvoria.diamond.data.AllowedOrigins
import com.lorvoria.diamond.data.AllowedOrigins._
import com.lorvoria.diamond.data.parsing.{AllowedOrigin, OriginParsing}
import com.lorvoria.newton.Newton._
import com.typesafe.config.ConfigException
import spray.client.pipelining.{unmarshal, Get, WithTransformerConcatenation}

import scala.concurrent.Await
import scalaz._

object WireLine {

  /**
   * Blocks the calling thread and returns only if every origin parses.
   */
  def retrieveOrigins(allowedOriginsURL: String, log: LoggingAdapter)(implicit system: ActorSystem): IList[AllowedOrigin] = {

    import Scalaz._

    val client = new WirelineClient

    import system.dispatcher

    // If this code compiles, retrieveOrigins will terminate in a result of the AllowedOrigin
    // JSON response type, because the deserialiser can only type check if the await result is of type AllowedOrigins.
    // When that happens, the origin is returned. Otherwise, this is a compiler error.
    // Note also, at the end of this function, we define error handling - there is no way - with this definition -
    // to obtain remote allowed origins, and continue in a state where those origins have not been retrieved.
    val pipeline = client.pipeline ~> unmarshal[AllowedOrigins]

    val response = pipeline(Get(allowedOriginsURL))

    // Waits at most client.timeout (30 seconds). A timeout, transport failure or unmarshalling
    // failure is thrown here rather than giving an empty list.
    val origin = Await.result(response, client.timeout). // blocks the thread
      value.
      traverseU(co => OriginParsing.parseAllowedOrigin(co).leftMap(e => new ConfigException.Generic(e)).validationNel)
    origin
    .unfig {
      // if any origin fails to parse, the error is logged and rethrown
      errorMsg =>
        log.error("Allowed origins error:")
        log.error(errorMsg)
        throw new Exception(errorMsg)
    }

  }

}
