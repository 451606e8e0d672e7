/*
 * Closed set of URL schemes, sealed so that matches on it are checked for exhaustiveness.
 */
package com.lorvoria
package transfusion
package data

import scalaz._, Scalaz._

sealed trait Scheme

case object Http extends Scheme
case object Https extends Scheme
