// Replacement for shade's Codec (shade is not served for Scala 2.11): how a value of T is turned
// into the bytes stored in memcached and back.
package shade.memcached

import java.nio.charset.StandardCharsets.UTF_8

trait Codec[T] {
  def serialize(value: T): Array[Byte]
  def deserialize(data: Array[Byte]): T
}

object Codec {
  implicit val StringBinaryCodec: Codec[String] = new Codec[String] {
    def serialize(value: String): Array[Byte] = value.getBytes(UTF_8)
    def deserialize(data: Array[Byte]): String = new String(data, UTF_8)
  }
}
