/*
 * Stores one string through each memcached-backed cache and prints what each reads back:
 * SimpleMemcached goes through a shade Memcached wrapper, and ElasticMemcached goes straight to
 * the spymemcached client. Both caches share one client and a validator of Some(_), so every value
 * is kept, and both print failures. The client is shut down only after both caches have finished.
 */
package com.lorvoria.apparition

import net.spy.memcached.{AddrUtil, MemcachedClient}
import net.spy.memcached.transcoders.{SerializingTranscoder, Transcoder}
import scala.concurrent.ExecutionContext.Implicits.global
import scalaz.Show
import scalaz.concurrent.Future
import shade.memcached.Memcached

/** Puts a value through each memcached cache and reads it back (see README). */
object CacheExample {
  def main(args: Array[String]): Unit = {
    implicit val keyShow: Show[String] = Show.showFromToString
    // The cast lets the untyped serializing transcoder act as the implicit Transcoder[String] that
    // both caches need.
    implicit val transcoder: Transcoder[String] = new SerializingTranscoder().asInstanceOf[Transcoder[String]]
    val client = new MemcachedClient(AddrUtil.getAddresses(sys.props.getOrElse("memcached.address", "127.0.0.1:11211")))
    val report = (k: String, e: Throwable) => println(s"cache failure for $k: $e")
    val simple = SimpleMemcached[String, String, String](new Memcached(client), Some(_), identity, 60, _ => (), report)
    val elastic = ElasticMemcached[String, String, String](client, Some(_), identity, 60, _ => (), report)

    simple.put("example-simple", Future.now("stored through SimpleMemcached")).unsafePerformSync
    elastic.put("example-elastic", Future.now("stored through ElasticMemcached")).unsafePerformSync
    println("SimpleMemcached read back: " + simple.get("example-simple").unsafePerformSync)
    println("ElasticMemcached read back: " + elastic.get("example-elastic").unsafePerformSync)
    client.shutdown()
  }
}
