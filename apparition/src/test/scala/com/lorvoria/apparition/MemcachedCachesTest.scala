/*
 * Runs one scenario against both SimpleMemcached and ElasticMemcached, first on the configured
 * server and then on the unreachable port 1. Each cache's callbacks prepend keys to successes or
 * failures, so the checks read those lists right after each operation. The lists and clients
 * belong to one test instance, and @After shuts down every client made.
 */
package com.lorvoria.apparition

import java.util.UUID

import net.spy.memcached.{AddrUtil, ConnectionFactoryBuilder, FailureMode, MemcachedClient}
import net.spy.memcached.transcoders.{SerializingTranscoder, Transcoder}
import org.junit.Assert._
import org.junit.{After, Test}
import scala.concurrent.ExecutionContext.Implicits.global
import scalaz.Show
import scalaz.concurrent.Future
import shade.memcached.Memcached

/** Both memcached caches against the server at -Dmemcached.address (default 127.0.0.1:11211). */
class MemcachedCachesTest {

  private val address = sys.props.getOrElse("memcached.address", "127.0.0.1:11211")
  private implicit val keyShow: Show[String] = Show.showFromToString
  private implicit val transcoder: Transcoder[String] = new SerializingTranscoder().asInstanceOf[Transcoder[String]]

  private var clients = List.empty[MemcachedClient]
  /** Operations wait for the connection to a live server, and fail at once on an unreachable one. */
  private def client(addr: String): MemcachedClient = {
    // The choice rests on string equality with address, so a differently written address for the
    // same server would still get Cancel.
    val failureMode = if (addr == address) FailureMode.Redistribute else FailureMode.Cancel
    val factory = new ConnectionFactoryBuilder().setOpTimeout(1000).setFailureMode(failureMode).build()
    val c = new MemcachedClient(factory, AddrUtil.getAddresses(addr))
    clients ::= c
    c
  }

  @After def shutdown(): Unit = clients.foreach(_.shutdown())

  private var failures = List.empty[String]
  private var successes = List.empty[String]

  private val onlyNonEmpty: String => Option[String] = s => Some(s).filter(_.nonEmpty)

  private def simple(addr: String): Cache[String, String] =
    SimpleMemcached[String, String, String](new Memcached(client(addr)), onlyNonEmpty, identity, 60, k => successes ::= k, (k, _) => failures ::= k)

  private def elastic(addr: String): Cache[String, String] =
    ElasticMemcached[String, String, String](client(addr), onlyNonEmpty, identity, 60, k => successes ::= k, (k, _) => failures ::= k)

  private def storesValidValues(cache: Cache[String, String]): Unit = {
    // A random key keeps values left on a shared server by earlier runs from breaking the first
    // None check.
    val key = "apparition-" + UUID.randomUUID
    assertEquals(None, cache.get(key).unsafePerformSync)
    assertEquals("first", cache.put(key, Future.now("first")).unsafePerformSync)
    // Only the stored put counts as a success; the earlier miss added nothing to either list.
    assertEquals(List(key), successes)
    var generated = false
    assertEquals("first", cache.put(key, Future.delay { generated = true; "second" }).unsafePerformSync)
    assertFalse(generated)
    assertEquals(Some("first"), cache.get(key).unsafePerformSync)

    assertTrue(cache.remove(key).unsafePerformSync)
    assertEquals(None, cache.get(key).unsafePerformSync)

    assertEquals("", cache.put(key, Future.now("")).unsafePerformSync)
    assertEquals(None, cache.get(key).unsafePerformSync)
    assertEquals(Nil, failures)
  }

  private def survivesAnUnreachableServer(cache: Cache[String, String]): Unit = {
    assertEquals(None, cache.get("k").unsafePerformSync)
    assertEquals(List("k"), failures)
    assertEquals("v", cache.put("k", Future.now("v")).unsafePerformSync)
    // The failed get added one key, and the put adds two more for the same key, yet put still
    // returns the generated value and nothing counts as a success.
    assertEquals(List("k", "k", "k"), failures)
    assertEquals(Nil, successes)
  }

  @Test def simpleMemcachedStoresValidValues(): Unit = storesValidValues(simple(address))

  @Test def elasticMemcachedStoresValidValues(): Unit = storesValidValues(elastic(address))

  @Test def simpleMemcachedSurvivesAnUnreachableServer(): Unit = survivesAnUnreachableServer(simple("127.0.0.1:1"))

  @Test def elasticMemcachedSurvivesAnUnreachableServer(): Unit = survivesAnUnreachableServer(elastic("127.0.0.1:1"))
}
