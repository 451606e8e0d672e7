/*
 * Types for splitting a URL value into its scheme, domain segments and path, with typed errors for
 * when splitting fails.
 */
package com.lorvoria
package transfusion
package data

import scalaz._, Scalaz._

sealed trait UrlBreakError {

}

final case class InvalidScheme(scheme: String) extends UrlBreakError

final case class UnknownError(message: String) extends UrlBreakError

final case class SchemeDomainPath(scheme: Scheme, domainPath: DomainPath)

/**
 * Generic over the input type U, so each URL representation supplies its own splitting function.
 */
final case class UrlBreaker[U](break: U => UrlBreakResult[SchemeDomainPath])

final case class DomainPath(domainSegments: IList[String], path: String)

object SchemeDomainPath {
  /**
   * Builds the nested DomainPath, so callers can pass the three parts flat.
   */
  def apply(scheme: Scheme, domainSegments: IList[String], path: String): SchemeDomainPath =
    SchemeDomainPath(scheme, DomainPath(domainSegments, path))

}
