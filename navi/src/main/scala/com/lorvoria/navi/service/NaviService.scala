/*
 * Serves an HTTP API with spray routing: an unversioned version endpoint, plus check and embed
 * endpoints under the current API version prefix that delegate to the link-checking and embedding
 * mixins. Each handler builds a Crumb from the incoming request and calls an operation that
 * returns a scalaz future, which is converted to a Scala future before completion. Implementers
 * must supply naviConfig, which feeds the cache, embed and http settings.
 */
package com.lorvoria.navi.service

import com.lorvoria.argonaut.integration.ArgonautSupport._
import com.lorvoria.navi.data._
import com.lorvoria.navi.Info
import com.lorvoria.diamond.service.Versioning
import scala.concurrent.{ ExecutionContext, Future }
import akka.actor.ActorSystem
import akka.event.LoggingAdapter

trait NaviService extends
  LinkChecking with Embedding with Versioning {

  import scalaz.concurrent
  import spray.routing.Route
  import com.lorvoria.navi.request.{Crumb, CheckRequests, CheckRequest}

  val log: LoggingAdapter

  def naviConfig: NaviConfig

  /**
   * These overrides are defs, so naviConfig is read again on every access.
   */
  override def cacheConfig = naviConfig.cacheConfig

  override def embedConfig = naviConfig.embedConfig

  override def httpConfig = naviConfig.httpConfig

  def routes(implicit executionContext: ExecutionContext, actorSystem: ActorSystem): Route = {
    path("version") {
      get {
        complete {
          Info.version
        }
      }
    } ~
      pathPrefix(Info.apiVersion) {
        path("check") {
          getWithCors {
            parameter('url) { url ⇒
              requestInstance { req ⇒
                complete {
                  // A GET checks the single url query parameter, and the route rejects if that
                  // parameter is absent.
                  toScalaFuture(check(Crumb(req))(CheckRequest(url)))
                }
              }
            }
          } ~
          postWithCors {
            entity(as[CheckRequests]) { crs ⇒
              requestInstance { req ⇒
                complete {
                  // A POST runs every request in the decoded body batch through runChecks.
                  toScalaFuture(runChecks(crs.requests, Crumb(req)))
                }
              }
            }
          }
        } ~
        path("embed") {
          getWithCors {
            parameters('url, 'maxWidth) { (url, maxWidth) =>
              requestInstance { req =>
                complete {
                  // maxWidth is passed on as the raw query string, and the result goes through
                  // toEither before marshalling.
                  toScalaFuture(embed(url, maxWidth, Crumb(req)) map {_.toEither})
                }
              }
            }
          }
        }
      } ~ unsupportedVersions(Info.apiVersion.toString)
  }

  // Blocks on the scalaz future inside a scala future running on the given context.
  private def toScalaFuture[V](scalazFuture: concurrent.Future[V])(implicit ec: ExecutionContext): Future[V] = Future {
    // Each pending call holds one thread of ec until the result arrives.
    scalazFuture.unsafePerformSync
  }
}
