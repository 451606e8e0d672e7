/*
 * Result type for URL breaking: UrlBreakError on the left, value on the right.
 */
package com.lorvoria
package transfusion

import scalaz.\/

package object data {
  type UrlBreakResult[A] = UrlBreakError \/ A
}
