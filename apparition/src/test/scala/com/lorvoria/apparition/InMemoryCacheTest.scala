/*
 * Tests the in-memory Cache built on LruCache. When a value is already stored, put returns it
 * without running the new Future. Values the validator rejects are returned but not kept, and
 * remove reports whether the key was present. Entries expire after their time to live or time to
 * idle, and a time to live no longer than the time to idle is refused.
 */
package com.lorvoria.apparition

import org.junit.Assert._
import org.junit.Test
import scala.concurrent.duration._
import scalaz.concurrent.Future

class InMemoryCacheTest {

  /**
   * Validator for every cache here: an empty string maps to None, so put hands it back, but a
   * later get finds nothing.
   */
  private val onlyNonEmpty: String => Option[String] = s => Some(s).filter(_.nonEmpty)

  private def cache(ttl: Duration = Duration.Inf, tti: Duration = Duration.Inf): Cache[String, String] =
    InMemoryCache(LruCache[String, String, String](onlyNonEmpty, identity, 10, 10, ttl, tti))

  @Test def putCachesValidValuesAndLaterPutsReturnThem(): Unit = {
    val c = cache()
    assertEquals("first", c.put("k", Future.now("first")).unsafePerformSync)
    var generated = false
    assertEquals("first", c.put("k", Future.delay { generated = true; "second" }).unsafePerformSync)
    assertFalse(generated)
    assertEquals(Some("first"), c.get("k").unsafePerformSync)

    assertEquals("", c.put("empty", Future.now("")).unsafePerformSync)
    assertEquals(None, c.get("empty").unsafePerformSync)

    assertTrue(c.remove("k").unsafePerformSync)
    assertFalse(c.remove("k").unsafePerformSync)
    assertEquals(None, c.get("k").unsafePerformSync)
  }

  @Test def expiringEntriesGoAfterTheirTimeToLiveOrToIdle(): Unit = {
    assertTrue(LruCache[String, String, String](onlyNonEmpty, identity).isInstanceOf[SimpleLruCache[_, _, _]])

    val lived = cache(ttl = 300.millis)
    lived.put("k", Future.now("v")).unsafePerformSync
    assertEquals(Some("v"), lived.get("k").unsafePerformSync)
    Thread.sleep(400)
    assertEquals(None, lived.get("k").unsafePerformSync)

    // With a 300 ms idle limit, the reads at 200 ms and 400 ms each come within 300 ms of the
    // previous access, so the entry survives. The 400 ms of quiet that follows exceeds the limit.
    val idle = cache(tti = 300.millis)
    idle.put("k", Future.now("v")).unsafePerformSync
    Thread.sleep(200)
    assertEquals("reading refreshes the entry", Some("v"), idle.get("k").unsafePerformSync)
    Thread.sleep(200)
    assertEquals(Some("v"), idle.get("k").unsafePerformSync)
    Thread.sleep(400)
    assertEquals(None, idle.get("k").unsafePerformSync)
    assertEquals("an expired entry is generated again", "w", idle.put("k", Future.now("w")).unsafePerformSync)
  }

  @Test(expected = classOf[IllegalArgumentException])
  def timeToLiveMustExceedTimeToIdle(): Unit =
    cache(ttl = 1.second, tti = 1.second)
}
