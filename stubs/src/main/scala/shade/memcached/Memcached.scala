// Replacement for shade's Memcached (shade is not served for Scala 2.11): the get, set and delete
// that SimpleMemcached calls, as scala Futures, handed on to spymemcached's MemcachedClient.
package shade.memcached

import net.spy.memcached.{CachedData, MemcachedClient}
import net.spy.memcached.transcoders.Transcoder

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future, blocking}

final class Memcached(client: MemcachedClient)(implicit ec: ExecutionContext) {

  private def transcoder[T](codec: Codec[T]): Transcoder[T] = new Transcoder[T] {
    def asyncDecode(d: CachedData): Boolean = false
    def encode(o: T): CachedData = new CachedData(0, codec.serialize(o), getMaxSize)
    def decode(d: CachedData): T = codec.deserialize(d.getData)
    def getMaxSize: Int = CachedData.MAX_SIZE
  }

  def get[T](key: String)(implicit codec: Codec[T]): Future[Option[T]] =
    Future(blocking(Option(client.get(key, transcoder(codec)))))

  def set[T](key: String, value: T, exp: Duration)(implicit codec: Codec[T]): Future[Unit] =
    Future(blocking {
      if (!client.set(key, exp.toSeconds.toInt, value, transcoder(codec)).get.booleanValue)
        throw new IllegalStateException(s"memcached did not store $key")
    })

  def delete(key: String): Future[Boolean] =
    Future(blocking(client.delete(key).get.booleanValue))
}
