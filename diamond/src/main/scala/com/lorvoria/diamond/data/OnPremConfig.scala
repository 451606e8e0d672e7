/*
 * Carries the parsed AllowedOrigin templates that request origins are checked against.
 */
package com.lorvoria.diamond.data

import com.lorvoria.diamond.data.parsing.AllowedOrigin
import scalaz.IList

final case class OnPremConfig(allowedOrigins: IList[AllowedOrigin])
