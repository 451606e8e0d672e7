package com.lorvoria.transfusion

import scalaz._, Scalaz._
import argonaut._, Argonaut._

import com.lorvoria.transfusion.data.{SillyString, NonEmptyString}

/** An oembed, of one of the 4 subtypes defined in the spec. */
final case class OEmbed(title: SillyString, authorName: SillyString, authorUrl: SillyString, providerUrl: SillyString, providerName: SillyString, cacheAge: Option[Long], thumbnailUrl: SillyString, thumbnailWidth: Option[Int], thumbnailHeight: Option[Int], subType: OEmbedSubType)

/** A subtype of an oembed. The [[PhotoSubType]] and [[VideoSubType]] contain html, to be displayed/embedded in your page.  The [[PhotoSubType]], [[RichSubType]] and [[VideoSubType]] all have widths and heights, in pixels, indicating the dimensions to display. */
sealed trait OEmbedSubType

/** A photo subtype containing the required url of the photo, optional pixel dimensions and html to display the photo. */
final case class PhotoSubType(url: NonEmptyString, width: Option[Int], height: Option[Int], html: SillyString) extends OEmbedSubType
/** A video subtype containing the required html to embed the video and optional pixel dimensions. */
final case class VideoSubType(html: NonEmptyString, width: Option[Int], height: Option[Int]) extends OEmbedSubType
/** A link subtype. */
case object LinkSubType extends OEmbedSubType
/** A rich subtype, similar to the [[VideoSubType]] containing html which may be displayed on rendering the oembed. */
final case class RichSubType(html: NonEmptyString, width: Option[Int], height: Option[Int]) extends OEmbedSubType

object OEmbed {
  /** A link subtype. */
  def linkSubType: OEmbedSubType =
    LinkSubType

  /** A video subtype containing the required html to embed the video and optional pixel dimensions. */
  def videoSubType(html: NonEmptyString, width: Option[Int], height: Option[Int]): OEmbedSubType =
    VideoSubType(html, width, height)

  /** A rich subtype containing the required html to display the rich subtype and optional pixel dimensions. */
  def richSubType(html: NonEmptyString, width: Option[Int], height: Option[Int]): OEmbedSubType =
    RichSubType(html, width, height)

  /** A photo subtype containing the required url of the photo, optional pixel dimensions and html to display the photo. */
  def photoSubType(url: NonEmptyString, width: Option[Int], height: Option[Int], html: SillyString): OEmbedSubType =
    PhotoSubType(url, width, height, html)

  /** The Argonaut `CodecJson` for an oembed, which is responsible for decoding and encoding from json. */
  implicit def OEmbedCodecJson: CodecJson[OEmbed] =
    CodecJson(
      OEmbedToJson
    , OEmbedFromJson
    )

  /** Encode the given oembed to json. */
  def OEmbedToJson(o: OEmbed) = {
    // Subtype fields are merged into the top-level object rather than nested, because decoding
    // reads them from the same cursor as the common fields. Subtype keys never clash with the
    // common keys, and a link adds nothing beyond "type".
    val (t, sj) = OEmbedSubTypeToJsonAndType(o.subType)
    Json(
      "title" := o.title
    , "author_name" := o.authorName
    , "author_url" := o.authorUrl
    , "provider_url" := o.providerUrl
    , "provider_name" := o.providerName
    , "cache_age" := o.cacheAge
    , "thumbnail_url" := o.thumbnailUrl
    , "thumbnail_width" := o.thumbnailWidth
    , "thumbnail_height" := o.thumbnailHeight
    , "type" := t
    ) deepmerge sj
  }

  /** Decode json into an oembed. */
  def OEmbedFromJson(c: HCursor): DecodeResult[OEmbed] =
    // Fields are decoded in order, and the first failure stops decoding. That failure's message
    // and cursor history are what the caller sees.
    for {
      t <- (c --\ "title").as[SillyString]
      // This never fails. It prefers "author_name", falls back to "author", and otherwise yields
      // an empty author, so encoding always writes back "author_name".
      an <- decodeAuthorName(c)
      au <- (c --\ "author_url").as[SillyString]
      pu <- (c --\ "provider_url").as[SillyString]
      pn <- (c --\ "provider_name").as[SillyString]
      ca <- (c --\ "cache_age").as[Option[Long]]
      tu <- (c --\ "thumbnail_url").as[SillyString]
      tw <- (c --\ "thumbnail_width").as[Option[Int]]
      th <- (c --\ "thumbnail_height").as[Option[Int]]
      // The type is read as a plain string so that an unrecognised value reaches the fallback case
      // and is reported by name.
      tp <- (c --\ "type").as[String]
      // The subtype is decoded from the top-level cursor, matching the flat layout written by the
      // encoder.
      st <- OEmbedSubTypeFromJsonAndType(tp, c)
    } yield OEmbed(t, an, au, pu, pn, ca, tu, tw, th, st)

  /** Decode json into the author name, if it exists. This function tries 3 strategies. Firstly looks for the author_name attribute. Failing that, looks for the author attribute. Finally, defaults to none. */
  def decodeAuthorName(c: HCursor): DecodeResult[SillyString] =
    (c --\ "author_name").as[NonEmptyString].map(_.some) |||
      (c --\ "author").as[NonEmptyString].map(_.some) |||
      DecodeResult.ok(none[NonEmptyString]) map(SillyString(_))

  /** Encode an oembed subtype as a json object. Returns the string type of the subtype and the encoded subtype object. */
  def OEmbedSubTypeToJsonAndType(st: OEmbedSubType): (String, Json) = {
    st match {
      case PhotoSubType(u, w, h, m) => (
        "photo"
      , Json(
          "url" := u
        , "width" := w
        , "height" := h
        , "html" := m
        )
      )
      case VideoSubType(m, w, h) => (
        "video"
      , Json(
          "html" := m
        , "width" := w
        , "height" := h
        )
      )
      case RichSubType(m, w, h) => (
        "rich"
      , Json(
          "html" := m
        , "width" := w
        , "height" := h
        )
      )
      // A link carries no extra fields, so its object is empty and the merge only contributes
      // "type".
      case LinkSubType =>
        ("link", Json())
    }
  }

  /** The json decoder for the photo subtype. */
  val OEmbedPhotoSubTypeDecodeJson: DecodeJson[OEmbedSubType] =
    // The labels must follow the parameter order of photoSubType, which puts "url" first and
    // "html" last. The video and rich decoders put "html" first instead.
    jdecode4L(photoSubType)("url", "width", "height", "html")

  /** The json decoder for the video subtype. */
  val OEmbedVideoSubTypeDecodeJson: DecodeJson[OEmbedSubType] =
    jdecode3L(videoSubType)("html", "width", "height")

  /** The json decoder for the rich subtype. */
  val OEmbedRichSubTypeDecodeJson: DecodeJson[OEmbedSubType] =
    jdecode3L(richSubType)("html", "width", "height")

  /** Decode json and a subtype into the given subtype. The `String` parameter is the string format of the subtype, which is parsed out of the json cursor. */
  def OEmbedSubTypeFromJsonAndType(t: String, c: HCursor): DecodeResult[OEmbedSubType] = {
    t match {
      case "photo" =>
        OEmbedPhotoSubTypeDecodeJson decode c
      case "video" =>
        OEmbedVideoSubTypeDecodeJson decode c
      case "rich" =>
        OEmbedRichSubTypeDecodeJson decode c
      case "link" =>
        DecodeResult.ok(LinkSubType)
      // This keeps the cursor history so the failure points at the "type" field.
      case n =>
        DecodeResult.fail(s"Unknown oembed subtype: $n", c.history)
    }
  }

}
