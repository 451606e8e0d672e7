/*
 * Models an embed (metadata, rels, links, optional media and html) built from an IFramely
 * response, an oEmbed response or a summary card, and rewrites its html when it carries script
 * tags or iframes from listed domains. Rewriting runs in two stages: censorWithFallback tries to
 * swap in a fallback embed made from the first link of the primary rel, and censorWithSummary then
 * swaps any remaining scripted or smartframe html for a summary card or a plain anchor, or wraps
 * clean html. censorAll chains the two stages. The companion object holds the JSON codec and the
 * constructors for each upstream format.
 */
package com.lorvoria.transfusion

import org.jsoup.Jsoup
import play.twirl.api.Html

import scalaz.{IList, ISet}
import scalaz.syntax.std.option._
import scalaz.syntax.monoid._
import scalaz.syntax.applicative._
import argonaut._
import Argonaut._
import com.lorvoria.transfusion.data.{SillyString, NonEmptyString}
import com.lorvoria.transfusion.iframelyplus._
import com.lorvoria.transfusion.iframelyplus.rel.{SourceRel, PrimaryRel}
import html._
import com.lorvoria.transfusion.data.SillyString._
import com.lorvoria.transfusion.Fallback._
import ContentHelpers._

final case class IFramelyPlus(title: SillyString,
                        canonicalIri: NonEmptyString,
                        shortIri: SillyString,
                        description: SillyString,
                        date: SillyString,
                        authorName: SillyString,
                        authorIri: SillyString,
                        providerName: SillyString,
                        providerIri: SillyString,
                        rels: Rels,
                        links: Links,
                        media: Option[Media],
                        html: NonEmptyString) {
  /**
   * Rels and media come from the new link, and the link is prepended to whichever Links list its
   * linksSetter picks. The existing links are kept, so the old primary link stays in the list.
   */
  def replacePrimary(linkHtml: NonEmptyString, l: Link): IFramelyPlus =
    copy(
      rels = l.rels
      , links = l.linksSetter.modify(l :: _)(links)
      , media = l.media
      , html = linkHtml

    )

  /** Try to replace this embed with a fallback embed. If unable, return None to allow further censoring. */
  def censorWithFallback: Option[IFramelyPlus] =
    // don't censor unless censorship is required
    if (!hasScript && !hasSmartframe) None
    else
      // create a fallback embed based off the first link of the primary rel
      // don't create fallback and return None if there is no primary
      rels.primary.flatMap { primaryRel =>
        // Only the head of the primary rel's link list is tried, so an empty list gives None, as
        // do text mime types and links without an href.
        primaryRelToLinks(primaryRel).headOption.flatMap { link =>
          // Create a fallback embed based off the mimetype of the link
          link.mimeType match {
            // don't create a fallback for text types
            case Some(Text(_)) => None
            // create a fallback based off the mimetype
            case Some(mimetype) => link.href.option.flatMap(fallbackEmbed(_, mimetype, ""))
            // unable to create a fallback if there is no mimetype
            case None => None
          }
        }
      }

  def censorWithSummary: IFramelyPlus = {

    // replace the primary link with a summary card, or with a plain link if no card can be built
    def censor(censorRel: SourceRel): IFramelyPlus = {

      // Only the first thumbnail's href, if there is one, feeds the card.
      val tnLink = links.thumbnails.headOption
      val scOpt = SummaryCard.build(canonicalIri, title, SillyString(tnLink.flatMap(_.href.option)), authorName, providerName, description)

      // The censor rel is added to the existing sources, so the result records which check
      // triggered the replacement.
      val sources = rels.source.insert(censorRel)

      // If SummaryCard.build gives None, setLink degrades to an anchor tag. Otherwise
      // summaryCardLink, partially applied with the sources, yields an (html, link) pair that is
      // passed to replacePrimary via tupled.
      scOpt.fold(setLink(sources))((IFramelyPlus.summaryCardLink(sources) _) andThen (replacePrimary _).tupled)
    }

    // Scripts are checked first, so html with both a script and a smartframe iframe is tagged
    // ScriptCensorRel. If neither check matches, the html is kept but wrapped with the canonical
    // iri.
    if (hasScript) censor(rel.ScriptCensorRel)
    else if (hasSmartframe) censor(rel.SmartframeCensorRel)
    else copy(html = unsafeContentToNonEmptyString(transfusion_wrap_embed(canonicalIri.string, Html(html.string))))
  }

  /** Does html contain an iframe that refers to the smartframe CDN? */
  def hasSmartframe: Boolean = {
    // Matching is by substring on the iframe src, so any src containing "iframe.ly" counts.
    val smartframeCdnDomains = IList("iframe.ly")

    // The canonical iri serves as Jsoup's base URI for resolving relative urls.
    val phtml = Jsoup.parse(html.string, canonicalIri.string)
    // This is true when at least one domain has at least one matching iframe.
    !smartframeCdnDomains.map(domain => !phtml.select("iframe[src*=" + domain + "]").isEmpty).filter(b => b).isEmpty
  }

  /** Does the html contain a script tag? */
  def hasScript: Boolean = !Jsoup.parse(html.string, canonicalIri.string).select("script").isEmpty

  /** Censor everything! */
  def censorAll =
    // The summary stage always runs after the fallback stage, so a fallback whose html still
    // contains a script or smartframe iframe is censored again.
    censorWithFallback.getOrElse(this).censorWithSummary

  def setLink(sources: ISet[SourceRel]): IFramelyPlus = {
    // The primary becomes the file rel and the given sources are kept, while the other two rel
    // sets are emptied. Media is dropped and links are left unchanged.
    val failRels = Rels(Some(PrimaryRel.fileRel), ISet.empty, sources, ISet.empty)
    copy(rels = failRels, media = None, html = unsafeContentToNonEmptyString(anchorTag))
  }

  /**
   * Each primary rel selects exactly one Links list, and a new PrimaryRel value needs a case here.
   */
  def primaryRelToLinks(pr: PrimaryRel): IList[Link] = pr match {
    case rel.PlayerRel => links.players
    case rel.ThumbnailRel => links.thumbnails
    case rel.ImageRel => links.images
    case rel.ReaderRel => links.readers
    case rel.FileRel => links.files
    case rel.SurveyRel => links.surveys
    case rel.AppRel => links.apps
    case rel.SummaryRel => links.summaryCards
    case rel.IconRel => links.icons
    case rel.LogoRel => links.logos
    case rel.PromoRel => links.promos
  }

  def anchorTag: Html  =
    Fallback.anchorTagHtml(canonicalIri, title)

}

object IFramelyPlus {

  /**
   * The keys follow the 13 constructor parameters in order, so reordering the fields means
   * reordering these names.
   */
  implicit def IFramelyPlusCodecJson: CodecJson[IFramelyPlus] =
    casecodec13(IFramelyPlus.apply,
      IFramelyPlus.unapply)("title", "canonicalIri", "shortIri", "description", "date", "authorName", "authorIri", "providerName", "providerIri", "rels", "links", "media", "html")

  /**
   * providerIri is left empty. Media comes from the link that the rels mark as primary, and html
   * falls back to an anchor built from the canonical url and title when IFramely supplies none.
   */
  def fromIFramely(i: IFramely): IFramelyPlus = {
    val links = Links.fromIFramely(i.url, i.links)
    val rels = Rels.fromIFramely(i.rel)
    val primaryLink = rels primaryLink links
    val media = primaryLink.flatMap(_.media)

    IFramelyPlus(i.meta.title, i.meta.canonical, i.meta.shortLink, i.meta.description, i.meta.date, i.meta.author, i.meta.authorUrl, i.meta.site, SillyString.emptySS, rels, links, media, i.html.getOrElse(unsafeContentToNonEmptyString(Fallback.anchorTagHtml(i.meta.canonical, i.meta.title))))
  }

  def fromOEmbed(iri: NonEmptyString, o: OEmbed): IFramelyPlus = {

    // Thumbnail links are always tagged image/jpeg, and their html is an img tag for the url.
    val tLinkOpt = o.thumbnailUrl.option map {
      tUrl => Link(
        Media.fromWidthHeight(o.thumbnailWidth, o.thumbnailHeight).some
        , oEmbedRel(rel.ThumbnailRel)
        , silly(tUrl)
        , Some(MimeType.imageJpeg)
        , parseSilly(transfusion_img(tUrl).toString)
      )
    }

    // Each subtype yields the embed html plus a primary link. Photos link to the photo url and use
    // the supplied html or an img tag. Video and rich types link to the page iri with the oEmbed
    // html. The link type becomes a summary card, or a file fallback link when no card can be
    // built.
    val (h, link) = o.subType match {
      case PhotoSubType(url, w, h, ht) =>
       val linkHtml = ht.getOrElse(NonEmptyString.unsafeNonEmptyString(transfusion_img(url).toString))
       val link = Link(
          Media.fromWidthHeight(w, h).some
          , oEmbedRel(rel.ImageRel)
          , silly(url)
          , None
          , silly(linkHtml)
        )
        (linkHtml, link)
      case VideoSubType(ht, w, h) =>
        val link = Link(
          Media.fromWidthHeight(w, h).some
          , oEmbedRel(rel.PlayerRel)
          , silly(iri)
          , None
          , silly(ht)
        )
        (ht, link)
      case RichSubType(ht, w, h) =>
        val link = Link(
          Media.fromWidthHeight(w, h).some
          , oEmbedRel(rel.PlayerRel)
          , silly(iri)
          , None
          , silly(ht)
        )
        (ht, link)
      case LinkSubType =>
        val sources = ISet.singleton[SourceRel](rel.OEmbedRel)
        val sCardOpt = SummaryCard.build(iri, o.title, o.thumbnailUrl, o.authorName, o.providerName, SillyString.emptySS)

        sCardOpt.fold(Fallback.fileFallbackLink(iri, o.title, sources))(summaryCardLink(sources))
    }
    // The fold starts from empty Links and appends the primary link, then the thumbnail, each to
    // the list chosen by its own linksSetter. For example, a photo with a thumbnail gives images =
    // [photo] and thumbnails = [thumb].
    val links = (link :: tLinkOpt.toList).foldLeft(mzero[Links])((acc, l) => l.linksSetter.modify(_ ++ IList(l))(acc))

    IFramelyPlus(
      title = o.title
      , canonicalIri = iri
      , shortIri = SillyString.emptySS
      , description = SillyString.emptySS
      , date = SillyString.emptySS
      , authorName = o.authorName
      , authorIri = o.authorUrl
      , providerName = o.providerName
      , providerIri = o.providerUrl
      , rels = link.rels
      , links = links
      , media = link.media
      , html = h
    )
  }

  /**
   * Builds rels with primary p and the oEmbed rel as the only source.
   */
  def oEmbedRel(p: PrimaryRel) = Rels(Some(p), ISet.empty, ISet.singleton(rel.OEmbedRel), ISet.empty)

  /**
   * IFramelyPlus values pass through unchanged; the iri is used only for oEmbed.
   */
  def fromUpstreamEmbed(iri: NonEmptyString)(u: UpstreamEmbed): IFramelyPlus = u match {
    case UpstreamOEmbed(o) => fromOEmbed(iri, o)
    case UpstreamIFramelyPlus(i) => i
  }

  /**
   * The parameter list is curried so callers can fix the sources first and pass the card later.
   * The card's pair a is the optional thumbnail and b the optional description. The link has no
   * media and is typed text/html.
   */
  def summaryCardLink(sources: ISet[SourceRel])(sc: SummaryCard): (NonEmptyString, Link) = {
    val h = unsafeContentToNonEmptyString(transfusion_summary(sc.iri, sc.title, sc.thumbNailAndOrDesc.a, sc.author.option, sc.websiteName.option, sc.thumbNailAndOrDesc.b))
    val link = Link(
      None
      , Rels(rel.SummaryRel.some, ISet.empty, sources, ISet.empty)
      , silly(sc.iri)
      , Some(MimeType.textHtml)
      , silly(h)
    )
    (h, link)
  }

  /**
   * The result holds only the summary card link plus an optional thumbnail link, and both record
   * the given source rel.
   */
  def fromSummaryCard(source: SourceRel)(sc: SummaryCard): IFramelyPlus = {
    val (h, scLink) = summaryCardLink(ISet.singleton(source))(sc)
    val thumbnailLinkOpt = sc.thumbNailAndOrDesc.a map {
      tUrl => Link(
        None
        , Rels(rel.ThumbnailRel.some, ISet.empty, ISet.singleton(source), ISet.empty)
        , silly(tUrl)
        , None
        , contentToSillyString(transfusion_img(tUrl))
      )
    }

    // This starts from empty Links, so every other list stays empty.
    val links = mzero[Links].copy(summaryCards = scLink.pure[IList], thumbnails = IList.fromOption(thumbnailLinkOpt))

    IFramelyPlus(title = silly(sc.title)
      , canonicalIri = sc.iri
      , shortIri = SillyString.emptySS
      , description = SillyString(sc.thumbNailAndOrDesc.b)
      , date = SillyString.emptySS
      , authorName = sc.author
      , authorIri = SillyString.emptySS
      , providerName = SillyString.emptySS
      , providerIri = SillyString.emptySS
      , rels = scLink.rels
      , links = links
      , media = None
      , html = h
    )

  }
}
