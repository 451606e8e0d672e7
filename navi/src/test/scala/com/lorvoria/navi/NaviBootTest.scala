/*
 * Boots navi through NaviHarness and checks that it answers /version with a JSON string, and that
 * a setting of the wrong type stops the boot with an exception naming the key.
 */
package com.lorvoria.navi

import NaviHarness._
import org.junit.Assert._
import org.junit.Test
import spray.http.StatusCodes

class NaviBootTest {

  @Test def theBootedServiceAnswersItsVersion(): Unit = {
    val navi = boot()
    try {
      val response = get(navi, "/version")
      assertEquals(StatusCodes.OK, response.status)
      assertEquals("1.3.7", json(response).stringOrEmpty)
    } finally navi.system.shutdown()
  }

  @Test def aBadSettingAbortsTheBoot(): Unit =
    try {
      boot("lorvoria.link-checking.cache.capacity" -> "lots").system.shutdown()
      fail("booted")
    } catch {
      case e: Exception => assertTrue(e.getMessage, e.getMessage.contains("lorvoria.link-checking.cache.capacity"))
    }
}
