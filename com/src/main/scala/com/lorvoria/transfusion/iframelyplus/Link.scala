package com.lorvoria.transfusion.iframelyplus

import rel._

import scalaz._, Scalaz._
import argonaut._, Argonaut._
import monocle.{Lens, Setter}
import monocle.macros.GenLens
import com.lorvoria.transfusion.data.{SillyString, NonEmptyString}
import com.lorvoria.transfusion.iframely
import NonEmptyString._
import SillyString._
import monocle.syntax._

import html._

/**
 * A link on a web resource (Web resource as identified by a URL).
 */
final case class Link(media: Option[Media],
                rels: Rels,
                href: SillyString,
                mimeType: Option[MimeType],
                html: SillyString) {
  /**
   * Picks the Links collection matching this link's primary rel. A rel added to Rels needs a case
   * here, or the match fails at run time.
   */
  def linksSetter: Setter[Links, IList[Link]] = {
    import Links._
    rels.primary match {
      case None =>
        // With no primary rel, anything set through this setter is dropped and Links stays
        // unchanged.
        Setter.void
      case Some(PlayerRel) =>
        linksPlayers.asSetter
      case Some(ThumbnailRel) =>
        linksThumbnails.asSetter
      case Some(AppRel) =>
        linksApps.asSetter
      case Some(ReaderRel) =>
        linksReaders.asSetter
      case Some(SurveyRel) =>
        linksSurveys.asSetter
      case Some(SummaryRel) =>
        linksSummaryCards.asSetter
      case Some(FileRel) =>
        linksFiles.asSetter
      case Some(IconRel) =>
        linksIcons.asSetter
      case Some(ImageRel) =>
        linksImages.asSetter
      case Some(LogoRel) =>
        linksLogos.asSetter
      case Some(PromoRel) =>
        linksPromos.asSetter
    }
  }
}

object Link {
  implicit def LinkCodecJson: CodecJson[Link] =
    // Argument order must match the constructor's field order; mimeType is read and written under
    // the JSON key "mime_type".
    casecodec5(Link.apply, Link.unapply)("media", "rels", "href", "mime_type", "html")

  val linkMedia: Lens[Link, Option[Media]] =
    GenLens[Link](_.media)

  val linkRels: Lens[Link, Rels] =
    GenLens[Link](_.rels)

  val linkHref: Lens[Link, SillyString] =
    GenLens[Link](_.href)

  val linkMimeType: Lens[Link, Option[MimeType]] =
    GenLens[Link](_.mimeType)

  val linkHtml: Lens[Link, SillyString] =
    GenLens[Link](_.html)

  /**
   * Create  a link from a link embedded in an IFramely `Image`. Obviously, it came from an `Image`.
   */
  def fromIFramelyImage(l: iframely.Image): Link = {
    // Without html, build an img tag from the href.
    val outHtml = l.html.orOption(l.href.option.flatMap(u => {
      // Parsing the rendered tag as a NonEmptyString turns an empty rendering into no value rather
      // than an empty string.
      val theHtml = transfusion_img(u).toString
      parseNonEmptyString(theHtml)
    }))
    // These builders always set mimeType to Some.
    Link(
      l.media map (Media.fromIFramely)
    , Rels.fromIFramely(l.rel)
    , l.href
    , Some(MimeType.fromString(l.mimeType.string))
    , outHtml
    )
  }

  /**
   * Create a link from an IFramely `App`. We use the embedHref if the app does not supply its own href.
   */
  def fromIFramelyApp(embedHref: NonEmptyString)(l: iframely.App): Link = Link(
    l.media map (Media.fromIFramely)
  , Rels.fromIFramely(l.rel)
  , l.href `or` embedHref
  , Some(MimeType.fromString(l.mimeType.string))
  , silly(l.html)
  )

  /**
   * Create a link from an IFramely `Link`.
   */
  def fromIFramelyLink(l: iframely.Link): Link = Link (
    l.media map (Media.fromIFramely)
  , Rels.fromIFramely(l.rel)
  , l.href
  , Some(MimeType.fromString(l.mimeType.string))
  , l.html
  )

}
