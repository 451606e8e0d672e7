/*
 * Reads the allowed origins once, at construction, from the on-prem config each implementer
 * supplies.
 */
package com.lorvoria.diamond.service

import com.lorvoria.diamond.data.OnPremConfig
import com.lorvoria.diamond.data.parsing.AllowedOrigin
import scalaz.IList

trait BasicOnPremService extends OnPremService {

  def onPremConfig: OnPremConfig

  val allowedOrigins: IList[AllowedOrigin] = onPremConfig.allowedOrigins

}
