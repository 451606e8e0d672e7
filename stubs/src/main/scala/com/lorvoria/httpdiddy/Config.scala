// Replacement for httpdiddy's settings (httpdiddy is not served by any registry): what the HTTP
// client reads from the config.
package com.lorvoria.httpdiddy

import com.lorvoria.newton.Newton
import com.lorvoria.newton.Newton.Fig
import scalaz.syntax.applicative._

/** @param trustAllCert accept any server certificate, instead of validating it */
final case class HttpConfig(trustAllCert: Boolean)

object HttpConfig {
  /** Reads trust-all-cert from the object it is given (navi gives it lorvoria.http). */
  def load(config: Newton): Fig[HttpConfig] = config.getBoolean("trust-all-cert").map(HttpConfig(_))
}

final case class ProxyConfig(host: String, port: Int)

object ProxyConfig {
  def load(config: Newton): Fig[ProxyConfig] = (config.getString("host") |@| config.getInt("port"))(ProxyConfig(_, _))
}
