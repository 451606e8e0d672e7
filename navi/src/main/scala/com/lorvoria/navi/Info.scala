/*
 * Service name, version and API version constants, which toString joins into one line.
 */
package com.lorvoria.navi

/** Captures service metadata.
  *
  */
object Info {
  val version: String = "1.3.7"
  val name: String = "navi"
  val apiVersion = "1"

  override def toString =
    s"Service: $name -- $version -- API Version: $apiVersion"
}
