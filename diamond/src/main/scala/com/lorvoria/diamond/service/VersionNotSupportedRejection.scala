/*
 * Rejection that carries the path version number this service does not implement.
 */
package com.lorvoria.diamond.service

import spray.routing._

final case class VersionNotSupportedRejection(versionNotImplemented: Int) extends Rejection
