/*
 * Collects embed links into eleven categories, builds them from an iframely `Links` value, and
 * reads or writes them as JSON. `fromIFramely` passes each optional non-empty source list through
 * a `Link` converter, and a missing category becomes an empty list. The JSON codec decodes a
 * missing category as an empty list and writes every category on encode. The Monoid joins two
 * values category by category, so link sets from several results can be merged. Lenses give access
 * to single categories.
 */
package com.lorvoria.transfusion.iframelyplus

import argonaut._, Argonaut._
import argonaut.ArgonautScalaz._
import com.lorvoria.transfusion.data.NonEmptyString
import monocle.macros.GenLens
import scalaz._
import scalaz.syntax.monoid._
import scalaz.syntax.std.option._
import com.lorvoria.transfusion.iframely.{App, Image}

/**
 * Each category is a possibly empty `IList[Link]`; an empty list means no links of that kind.
 */
final case class Links(players: IList[Link],
                       thumbnails: IList[Link],
                       apps: IList[Link],
                       images: IList[Link],
                       readers: IList[Link],
                       surveys: IList[Link],
                       summaryCards: IList[Link],
                       icons: IList[Link],
                       logos: IList[Link],
                       promos: IList[Link],
                       files: IList[Link])
object Links {
  /**
   * Decoding side of the codec: each field comes in as an Option, so an object that lacks a
   * category still decodes. For example, an object with only "players" gives those players and ten
   * empty lists.
   */
  private def linksWithOptsApply(players: Option[IList[Link]],
                                 thumbnails: Option[IList[Link]],
                                 apps: Option[IList[Link]],
                                 images: Option[IList[Link]],
                                 readers: Option[IList[Link]],
                                 surveys: Option[IList[Link]],
                                 summaryCards: Option[IList[Link]],
                                 icons: Option[IList[Link]],
                                 logos: Option[IList[Link]],
                                 promos: Option[IList[Link]],
                                 files: Option[IList[Link]]): Links =
    Links(players.getOrElse(IList()),
          thumbnails.getOrElse(IList()),
          apps.getOrElse(IList()),
          images.getOrElse(IList()),
          readers.getOrElse(IList()),
          surveys.getOrElse(IList()),
          summaryCards.getOrElse(IList()),
          icons.getOrElse(IList()),
          logos.getOrElse(IList()),
          promos.getOrElse(IList()),
          files.getOrElse(IList()))

  /**
   * Encoding side: every list is wrapped in `Some`, so each of the eleven fields is written, even
   * when its list is empty.
   */
  private def linksWithOptsUnapply(l: Links): Some[(Option[IList[Link]], Option[IList[Link]], Option[IList[Link]], Option[IList[Link]], Option[IList[Link]], Option[IList[Link]], Option[IList[Link]], Option[IList[Link]], Option[IList[Link]], Option[IList[Link]], Option[IList[Link]])] =
    Some((l.players.some,
          l.thumbnails.some,
          l.apps.some,
          l.images.some,
          l.readers.some,
          l.surveys.some,
          l.summaryCards.some,
          l.icons.some,
          l.logos.some,
          l.promos.some,
          l.files.some))

  implicit def LinksCodecJson: CodecJson[Links] =
    // The field names must follow the constructor's parameter order. `summaryCards` is read and
    // written under the snake_case key "summary_cards".
    casecodec11(linksWithOptsApply, linksWithOptsUnapply)("players", "thumbnails", "apps", "images", "readers", "surveys", "summary_cards", "icons", "logos", "promos", "files")

  import Link._

  /**
   * Lenses for getting or replacing one category while the other ten stay unchanged.
   */
  val linksPlayers = GenLens[Links](_.players)
  val linksThumbnails = GenLens[Links](_.thumbnails)
  val linksApps = GenLens[Links](_.apps)
  val linksImages = GenLens[Links](_.images)
  val linksReaders = GenLens[Links](_.readers)
  val linksSurveys = GenLens[Links](_.surveys)
  val linksSummaryCards = GenLens[Links](_.summaryCards)
  val linksIcons = GenLens[Links](_.icons)
  val linksLogos = GenLens[Links](_.logos)
  val linksPromos = GenLens[Links](_.promos)
  val linksFiles = GenLens[Links](_.files)

  /**
   * `zero` has all eleven lists empty, so appending it on either side leaves a value unchanged.
   */
  implicit def LinksInstances: Monoid[Links] = new Monoid[Links] {
    def zero =
      Links(
        players = IList.empty
      , thumbnails = IList.empty
      , apps = IList.empty
      , images = IList.empty
      , readers = IList.empty
      , surveys = IList.empty
      , summaryCards = IList.empty
      , icons = IList.empty
      , logos = IList.empty
      , promos = IList.empty
      , files = IList.empty
      )

    // Concatenates each category, with the links of `r1` before those of `r2`. Order is kept and
    // duplicates are not removed.
    def append(r1: Links, r2: => Links) =
      Links(
        players = r1.players |+| r2.players
      , thumbnails = r1.thumbnails |+| r2.thumbnails
      , apps = r1.apps |+| r2.apps
      , images = r1.images |+| r2.images
      , readers = r1.readers |+| r2.readers
      , surveys = r1.surveys |+| r2.surveys
      , summaryCards = r1.summaryCards |+| r2.summaryCards
      , icons = r1.icons |+| r2.icons
      , logos = r1.logos |+| r2.logos
      , promos = r1.promos |+| r2.promos
      , files = r1.files |+| r2.files
      )
  }

  import com.lorvoria.transfusion.iframely.{Links => FLinks, Link => FLink}
  /**
   * Players, surveys, summary cards, logos, promos and files go through the plain link converter.
   * Thumbnails, images and icons go through the image converter. Apps and readers go through the
   * app converter, which also receives `embedUrl`.
   */
  def fromIFramely(embedUrl: NonEmptyString, i: FLinks): Links = {
    val images: Option[NonEmptyList[com.lorvoria.transfusion.iframely.Image]] => IList[Link] =
      listHelper(Link.fromIFramelyImage)

    Links(
        players = links(i.player)
      , thumbnails = images(i.thumbnail)
      , apps = apps(embedUrl)(i.app)
      , images = images(i.image)
      , readers = apps(embedUrl)(i.reader)
      , surveys = links(i.survey)
      , summaryCards = links(i.summaryCard)
      , icons = images(i.icon)
      , logos = links(i.logo)
      , promos = links(i.promo)
      , files = links(i.file)
    )
  }

  private val links: Option[NonEmptyList[FLink]] => IList[Link] =
    listHelper(Link.fromIFramelyLink)

  private def apps(embedUrl: NonEmptyString): Option[NonEmptyList[App]] => IList[Link] =
    listHelper(Link.fromIFramelyApp(embedUrl))

  /**
   * `None` gives an empty list. `Some(nel)` maps `f` over the elements in order, so a two-element
   * list gives two links.
   */
  private def listHelper[A](f: A => Link)(o: Option[NonEmptyList[A]]): IList[Link] =
    o.cata(_.list.map(f), IList.empty)
}
