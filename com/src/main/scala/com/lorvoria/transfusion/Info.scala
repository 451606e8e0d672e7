/*
 * Holds service identity constants and formats them as one summary line.
 */
package com.lorvoria.transfusion

object Info {

  val version = "2.0.1"

  val name = "transfusion"

  val apiVersion = "2"

  override def toString = "Service: " + name + " -- " + version + " -- API Version: " + apiVersion

}
