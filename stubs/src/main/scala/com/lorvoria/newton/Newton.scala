// Replacement for the newton wrapper over typesafe config, which no registry serves: the members
// this project calls. Every lookup gives a Fig, so that all missing or badly typed keys are
// reported together rather than only the first.
package com.lorvoria.newton

import com.typesafe.config.{Config, ConfigException, ConfigFactory}
import scala.collection.JavaConverters._
import scalaz.{IList, ValidationNel}
import scalaz.effect.IO
import scalaz.syntax.validation._

final case class Newton(config: Config) {
  import Newton.Fig

  private def fig[A](read: Config => A): Fig[A] =
    try read(config).successNel catch { case e: ConfigException => e.failureNel }

  def getString(path: String): Fig[String] = fig(_.getString(path))

  def getInt(path: String): Fig[Int] = fig(_.getInt(path))

  def getLong(path: String): Fig[Long] = fig(_.getLong(path))

  def getBoolean(path: String): Fig[Boolean] = fig(_.getBoolean(path))

  def getStringList(path: String): Fig[IList[String]] = fig(c => IList.fromList(c.getStringList(path).asScala.toList))

  def getObject(path: String): Fig[Newton] = fig(c => Newton(c.getConfig(path)))

  def getObjectList(path: String): Fig[IList[Newton]] =
    fig(c => IList.fromList(c.getConfigList(path).asScala.toList.map(Newton(_))))

  /** Runs load on the object at path, so that its keys are read relative to path. */
  def withPrefix[A](path: String, load: Newton => Fig[A]): Fig[A] =
    getObject(path).disjunction.flatMap(load(_).disjunction).validation
}

object Newton {
  type Fig[A] = ValidationNel[ConfigException, A]

  /** The application's config (application.conf, overridden by system properties); a load error is reported, then rethrown. */
  def loadNewtonOrThrow(report: String => Unit): IO[Newton] = IO {
    try Newton(ConfigFactory.load()) catch {
      case e: ConfigException =>
        report(e.getMessage)
        throw e
    }
  }

  implicit final class wrapFig[E <: ConfigException, A](val fig: ValidationNel[E, A]) {
    /** The value, or what onError makes of every error message, joined one a line. */
    def unfig[B >: A](onError: String => B): B =
      fig.fold(errors => onError(errors.list.toList.map(_.getMessage).mkString("\n")), a => a)
  }
}
