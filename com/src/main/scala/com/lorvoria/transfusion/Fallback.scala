/*
 * Turns a URL and its MIME type into an IFramelyPlus embed when nothing richer is available.
 * fallbackEmbed dispatches on the MIME type. Recognised images, MPEG audio and MP4 video each get
 * one rendered tag, wrapped in an image or player link. Text is parsed with Jsoup, and its meta
 * tags feed a summary card or, failing that, a plain file link. Application types yield nothing.
 * The media and PDF paths take their rels from fallbackRel, which marks FallbackRel as the source.
 */
package com.lorvoria.transfusion

import com.lorvoria.transfusion.data.{SillyString, NonEmptyString}
import com.lorvoria.transfusion.iframelyplus._
import com.lorvoria.transfusion.iframelyplus.rel._
import ContentHelpers._
import SummaryCard.build
import SillyString.{emptySS, silly, parseSilly, parseSillyOption}
import NonEmptyString.unsafeNonEmptyString
import html.{transfusion_anchor, transfusion_audio, transfusion_img, transfusion_video}
import org.jsoup.{Jsoup, nodes}
import play.twirl.api.{Html, HtmlFormat}
import scalaz.{IList, ISet}
import scalaz.std.list._
import scalaz.syntax.foldable._
import scalaz.syntax.monoid._
import scala.collection.JavaConverters._

object Fallback {

  /**
   * content is by-name, so the page body is only evaluated on the Text branch, inside
   * textFallback.
   */
  def fallbackEmbed(url: NonEmptyString, mimeType: MimeType, content: => String): Option[IFramelyPlus] = mimeType match {
    case Image(st) => imageFallback(st, url)
    case Audio(st) => audioFallback(st, url)
    case Video(st) => videoFallback(st, url)
    case Application(st) => applicationFallback(st, url)
    case Text(st) => Some(textFallback(st, url, content))
    case UnknownMimeType(_) => None
  }

  /**
   * Returns both the rendered anchor and the Link holding it, so fileFallback can use the same
   * HTML for the embed and for the link. The primary rel is FileRel, and the caller's sources are
   * kept.
   */
  def fileFallbackLink(url: NonEmptyString, title: SillyString, sources: ISet[SourceRel]): (NonEmptyString, Link) = {
    val rels = Rels(Some(FileRel), ISet.empty, sources, ISet.empty)
    // When the title has no value, the URL itself becomes the anchor text.
    val h = unsafeContentToNonEmptyString(transfusion_anchor(url, title.getOrElse(url)))
    val link = Link(None, rels, silly(url), None, silly(h))
    (h, link)
  }

  def fileFallback(url: NonEmptyString, title: SillyString, sources: ISet[SourceRel]): IFramelyPlus = {
    val (html, link) = fileFallbackLink(url, title, sources)
    // Only the title, url, rels and a Links holding the one file entry are filled; the other text
    // fields stay empty.
    IFramelyPlus(title, url, emptySS, emptySS, emptySS, emptySS, emptySS, emptySS, emptySS, link.rels, mzero[Links].copy(files = IList(link)), None, html)
  }

  def anchorTagHtml(url: NonEmptyString, title: SillyString): Html = transfusion_anchor(url, title.getOrElse(url))

  def imageFallback(st: ImageSubMimeType, url: NonEmptyString): Option[IFramelyPlus] = {
    // Only ImageUnknown is rejected, so an unrecognised image subtype gives None instead of an img
    // tag.
    val validImgSt = st match {
      case ImageJpeg => true;
      case ImagePng => true;
      case ImageGif => true;
      case ImageBmp => true;
      case ImageSvg => true;
      case ImageIcon => true;
      case ImageUnknown(_) => false
    }
    if (validImgSt) {
      val rels = fallbackRel(ImageRel, ISet.empty)
      val h = unsafeContentToNonEmptyString(transfusion_img(url))
      // The link records the full Image MIME type, and the same rendered tag serves as both the
      // link HTML and the embed HTML.
      val link = Link(None, rels, silly(url), Some(Image(st)), silly(h))
      Some(IFramelyPlus(emptySS, url, emptySS, emptySS, emptySS, emptySS, emptySS, emptySS, emptySS, rels, mzero[Links].copy(images = IList(link)), None, h))
    } else {
      None
    }
  }

  def audioFallback(st: AudioSubMimeType, url: NonEmptyString): Option[IFramelyPlus] = {
    // Only audio/mpeg is embedded; every other subtype returns None.
    val validAudioSt = st match {
      case AudioMpeg => true;
      case AudioUnknown(_) => false
    }
    if (validAudioSt) {
      val rels = fallbackRel(PlayerRel, ISet.empty)
      val h = unsafeContentToNonEmptyString(transfusion_audio(url.string, url))
      val link = Link(None, rels, silly(url), Some(Audio(st)), silly(h))
      // Audio is filed under players, like video, since both use PlayerRel.
      Some(IFramelyPlus(emptySS, url, emptySS, emptySS, emptySS, emptySS, emptySS, emptySS, emptySS, rels, mzero[Links].copy(players = IList(link)), None, h))
    } else {
      None
    }
  }

  def videoFallback(st: VideoSubMimeType, url: NonEmptyString): Option[IFramelyPlus] = {
    // Only MP4 is embedded; VideoUnknown returns None.
    val validVideoSt = st match {
      case VideoMp4 => true;
      case VideoUnknown(_) => false
    }
    if (validVideoSt) {
      val rels = fallbackRel(PlayerRel, ISet.empty)
      val h = unsafeContentToNonEmptyString(transfusion_video(url.string, url))
      val link = Link(None, rels, silly(url), Some(Video(st)), silly(h))
      Some(IFramelyPlus(emptySS, url, emptySS, emptySS, emptySS, emptySS, emptySS, emptySS, emptySS, rels, mzero[Links].copy(players = IList(link)), None, h))
    } else {
      None
    }
  }

  /**
   * Both subtypes, PDF included, return None, so application types get no embed from
   * fallbackEmbed.
   */
  def applicationFallback(st: ApplicationSubMimeType, url: NonEmptyString): Option[IFramelyPlus] = st match {
    case ApplicationPdf => None
    case ApplicationUnknown(_) => None
  }

  def pdfFallback(url: NonEmptyString): IFramelyPlus = {
    val rels = fallbackRel(ReaderRel, ISet.empty)
    // The URL is HTML-escaped before it goes into src, so a quote in it cannot close the attribute
    // early.
    val html = unsafeNonEmptyString(s"""<iframe src="${HtmlFormat.escape(url.toString).body}" style="width: 100%; height: 100%;" />""")
    val link = Link(None, rels, silly(url), Some(MimeType.applicationPdf), silly(html))
    IFramelyPlus(emptySS, url, emptySS, emptySS, emptySS, emptySS, emptySS, emptySS, emptySS, rels, mzero[Links].copy(readers = IList(link)), None, html)
  }

  // Builds a summary card from the page metadata, or a plain file link when there is too little of it
  def textFallback(st: TextSubMimeType, url: NonEmptyString, content: => String): IFramelyPlus = {
    // The page URL becomes Jsoup's base URI, which lets the abs: lookups below resolve relative
    // links against it.
    val doc: nodes.Document = Jsoup.parse(content, url.string)

    val canonicalSS = canonical(doc)
    val titleSS = title(doc)
    val authorSS = author(doc)
    val websiteNameSS = websiteName(doc)
    val descSS = description(doc)
    val thumbSS = thumbnail(doc)

    // A canonical value from og:url or meta canonical replaces the request URL for the card.
    // Without one, the request URL is used.
    val canonicalIri = canonicalSS.getOrElse(url)
    build(canonicalIri, titleSS, thumbSS, authorSS, websiteNameSS, descSS).map(sc =>
      IFramelyPlus.fromSummaryCard(FallbackRel)(sc)
    ).getOrElse {
      // When build gives nothing, the file link uses the original url, not the canonical one. The
      // scraped author and description are then copied onto it.
      fileFallback(url, titleSS, ISet.singleton(FallbackRel)).copy(authorName = authorSS, description = descSS)
    }
  }

  /**
   * og:url and meta name=canonical are read and merged by the SillyString monoid.
   */
  private def canonical(doc: nodes.Document): SillyString = extractMetaOgPair(doc)("canonical", "url")

  private def websiteName(doc: nodes.Document): SillyString = extractOgMeta(doc)("site_name")

  /**
   * og:title is appended to the document's title element, and Option wraps the Jsoup result before
   * parsing.
   */
  private def title(doc: nodes.Document): SillyString = extractOgMeta(doc)("title") |+| parseSillyOption(Option(doc.title()))

  private def author(doc: nodes.Document): SillyString = extractMeta(doc)("author")

  private def description(doc: nodes.Document): SillyString = extractMetaOgPair(doc)("description", "description")

  private def thumbnail(doc: nodes.Document): SillyString = {
    // og:image and link rel=image_src are both read and merged by the monoid.
    extractFirstNonEmptyLinkAttr(doc, "meta[property=og:image]", "content") |+|
      extractFirstNonEmptyLinkAttr(doc, "link[rel=image_src]", "href")
  }

  /**
   * Elements whose raw attribute is blank after trimming are dropped. The rest contribute their
   * abs: form, so a relative /a.png becomes absolute against the base URI. foldMap merges them
   * all, and no match gives the monoid's zero.
   */
  private def extractFirstNonEmptyLinkAttr(doc: nodes.Document, selector: String, attrName: String): SillyString = {
    doc
      .select(selector)
      .iterator()
      .asScala
      .toList
      .filter(_.attr(attrName).trim().nonEmpty)
      .foldMap(e => parseSilly(e.attr("abs:" + attrName)))
  }

  /**
   * The og value comes first in the append and the plain meta value second.
   */
  private def extractMetaOgPair(doc: nodes.Document)(metaName: String, ogName: String): SillyString = {
    extractOgMeta(doc)(ogName) |+| extractMeta(doc)(metaName)
  }

  /**
   * Jsoup's attr on a selection returns the value from the first matching element that has the
   * attribute.
   */
  private def extractMeta(doc: nodes.Document)(name: String): SillyString = parseSillyOption(Option(doc.select(s"meta[name=$name]").attr("content")))

  private def extractOgMeta(doc: nodes.Document)(name: String): SillyString = parseSillyOption(Option(doc.select(s"meta[property=og:$name]").attr("content")))

  /**
   * The given primary and technical rels are kept, FallbackRel is the single source, and the last
   * set is left empty.
   */
  def fallbackRel(pr: PrimaryRel, trs: ISet[TechnicalRel]) = Rels(Some(pr), trs, ISet.singleton(FallbackRel), ISet.empty)
}
