package com.lorvoria.apparition

// $COVERAGE-OFF$ There is nothing to test here.
object Info {

  val version = "1.0.2"
  val name = "apparition"

  val apiVersion = "1"

  /**
   * This gives, for example, "Service: apparition -- 1.0.2 -- API Version: 1".
   */
  override def toString = "Service: " + name + " -- " + version + " -- API Version: " + apiVersion
}
// $COVERAGE-ON$
