/*
 * Represents MIME types as a two-level tree: a family wrapper (Image, Audio, Video, Text,
 * Application) holding a subtype that is either a named case object or an Unknown case keeping the
 * raw subtype text, with UnknownMimeType for anything that fits no family. MimeType.fromString
 * parses strings into this tree and mimeTypeString renders them back. The Argonaut codec joins the
 * two, so values are read from and written to JSON as plain strings.
 */
package com.lorvoria.transfusion.iframelyplus

import argonaut.CodecJson
import argonaut.Argonaut._

sealed trait MimeType
/**
 * Subtype traits do not extend MimeType, so a subtype only becomes a MimeType when wrapped in its
 * family's case class.
 */
sealed trait ImageSubMimeType
case object ImageJpeg extends ImageSubMimeType
case object ImagePng extends ImageSubMimeType
case object ImageGif extends ImageSubMimeType
case object ImageBmp extends ImageSubMimeType
case object ImageSvg extends ImageSubMimeType
case object ImageIcon extends ImageSubMimeType
final case class ImageUnknown(s: String) extends ImageSubMimeType
sealed trait AudioSubMimeType
case object AudioMpeg extends AudioSubMimeType
final case class AudioUnknown(s: String) extends AudioSubMimeType
sealed trait VideoSubMimeType
case object VideoMp4 extends VideoSubMimeType
final case class VideoUnknown(s: String) extends VideoSubMimeType
sealed trait TextSubMimeType
case object TextHtml extends TextSubMimeType
final case class TextUnknown(s: String) extends TextSubMimeType
sealed trait ApplicationSubMimeType
case object ApplicationPdf extends ApplicationSubMimeType
final case class ApplicationUnknown(s: String) extends ApplicationSubMimeType
final case class Image(st: ImageSubMimeType) extends MimeType
final case class Audio(st: AudioSubMimeType) extends MimeType
final case class Text(st: TextSubMimeType) extends MimeType
final case class Video(st: VideoSubMimeType) extends MimeType
final case class Application(st: ApplicationSubMimeType) extends MimeType
final case class UnknownMimeType(mt: String) extends MimeType

object MimeType {

  // Parameters after ';' are ignored
  def fromString(s: String): MimeType =
    // Matching is exact and case-sensitive: "image/jpeg; q=1" gives Image(ImageJpeg), but
    // "IMAGE/JPEG", "image/jpeg " (space kept as "jpeg ") and "a/b/c" do not match a named case.
    // "image/" splits to Array("image") because trailing empty strings are dropped, so it falls to
    // UnknownMimeType.
    s.takeWhile(_ != ';').split("/") match {
      case Array("image", "jpeg") => Image(ImageJpeg)
      case Array("image", "png") => Image(ImagePng)
      case Array("image", "gif") => Image(ImageGif)
      case Array("image", "bmp") => Image(ImageBmp)
      case Array("image", "svg+xml") => Image(ImageSvg)
      case Array("image", "x-icon") => Image(ImageIcon)
      // This fallback must stay below the named image cases, or it would capture "jpeg" and the
      // others as ImageUnknown.
      case Array("image", x) => Image(ImageUnknown(x))
      case Array("audio", "mpeg") => Audio(AudioMpeg)
      case Array("audio", x) => Audio(AudioUnknown(x))
      case Array("video", "mp4") => Video(VideoMp4)
      case Array("video", x) => Video(VideoUnknown(x))
      case Array("text", "html") => Text(TextHtml)
      case Array("text", x) => Text(TextUnknown(x))
      case Array("application", "pdf") => Application(ApplicationPdf)
      case Array("application", x) => Application(ApplicationUnknown(x))
      // Keeps the whole input, parameters included, so "foo; x=1" renders back unchanged.
      case _ => UnknownMimeType(s)
    }

  def mimeTypeString(m: MimeType): String = m match {
    case Image(ImageJpeg) => "image/jpeg"
    case Image(ImagePng) => "image/png"
    case Image(ImageGif) => "image/gif"
    case Image(ImageBmp) => "image/bmp"
    case Image(ImageSvg) => "image/svg+xml"
    case Image(ImageIcon) => "image/x-icon"
    case Image(ImageUnknown(x)) => "image/" + x
    case Audio(AudioMpeg) => "audio/mpeg"
    case Audio(AudioUnknown(x)) => "audio/" + x
    case Video(VideoMp4) => "video/mp4"
    case Video(VideoUnknown(x)) => "video/" + x
    case Text(TextHtml) => "text/html"
    case Text(TextUnknown(x)) => "text/" + x
    case Application(ApplicationPdf) => "application/pdf"
    case Application(ApplicationUnknown(x)) => "application/" + x
    case UnknownMimeType(x) => x
  }

  implicit def MimeTypeCodecJson: CodecJson[MimeType] =
    // Decoding never fails on a JSON string, because every input maps to some MimeType. Encoding
    // "image/png; x=1" after parsing yields "image/png".
    CodecJson.derived[String].xmap[MimeType](fromString)(mimeTypeString)

  // commonly used mime types
  val imageJpeg: Image = Image(ImageJpeg)
  val imagePng: Image = Image(ImagePng)
  val imageGif: Image = Image(ImageGif)
  val imageBmp: Image = Image(ImageBmp)
  val imageSvg: Image = Image(ImageSvg)
  val imageIcon: Image = Image(ImageIcon)
  val applicationPdf: Application = Application(ApplicationPdf)
  val audioMpeg: Audio = Audio(AudioMpeg)
  val videoMp4: Video = Video(VideoMp4)
  val textHtml: Text = Text(TextHtml)
}
