/*
 * Sorts link relation tags into one optional primary rel plus sets of technical, source and
 * unrecognised tags. The Monoid merges two Rels, keeping the left primary and taking the union of
 * each set. fromIFramely parses each raw tag with Rel.fromString, turns each into a one-field
 * Rels, folds them with that Monoid and adds iframelyRel as a source. primaryLink then uses the
 * primary rel to pick one Link from a Links value.
 */
package com.lorvoria.transfusion.iframelyplus

import com.lorvoria.argonaut.ArgonautExtra._
import com.lorvoria.transfusion.iframelyplus.rel._
import monocle.Lens
import SourceRel._
import scalaz._, Scalaz._

final case 
class Rels(primary: Option[PrimaryRel],
           technical: ISet[TechnicalRel],
           source: ISet[SourceRel],
           unknown: ISet[String]) {

  def firstPrimary: Option[PrimaryRel] =
    // An Option holds at most one element, so this returns the same value as primary.
    primary.toList.headOption

  def isPhoto(): Boolean = primary.fold(false)(
    _ match {
      case ThumbnailRel | ImageRel | IconRel => true
      case _ => false
    }
  )

  def isVideo(): Boolean = primary.fold(false)(
    _ match {
      case PlayerRel => true
      case _ => false
    }
  )

  def primaryLink(l: Links): Option[Link] =
    primary flatMap (_ match {
      case ImageRel =>
        // Prefers the first image whose technical rels include InlineRel, and otherwise falls back
        // to the first image.
        l.images findLeft (_.rels.technical.contains(InlineRel)) orElse l.images.headOption
      case PlayerRel =>
        // Prefers the first player without AutoplayRel, and otherwise falls back to the first
        // player.
        l.players findLeft (! _.rels.technical.contains(AutoplayRel)) orElse l.players.headOption
      case ThumbnailRel =>
        l.thumbnails.headOption
      case ReaderRel =>
        l.readers.headOption
      case FileRel =>
        l.files.headOption
      case SurveyRel =>
        l.surveys.headOption
      case AppRel =>
        l.apps.headOption
      case SummaryRel =>
        l.summaryCards.headOption
      case IconRel =>
        l.icons.headOption
      case LogoRel =>
        l.logos.headOption
      case PromoRel =>
        // A promo primary never resolves to a link.
        None
    })

}

object Rels {

  val relsPrimary: Lens[Rels, Option[PrimaryRel]] =
    Lens[Rels, Option[PrimaryRel]](_.primary)(a => _.copy(primary = a))

  val relsTechnical: Lens[Rels, ISet[TechnicalRel]] =
    Lens[Rels, ISet[TechnicalRel]](_.technical)(a => _.copy(technical = a))

  val relsSource: Lens[Rels, ISet[SourceRel]] =
    Lens[Rels, ISet[SourceRel]](_.source)(a => _.copy(source = a))

  val relsUnknown: Lens[Rels, ISet[String]] =
    Lens[Rels, ISet[String]](_.unknown)(a => _.copy(unknown = a))

  implicit def RelsInstances = new Monoid[Rels] {
    override def zero: Rels =
      Rels(None, ISet.empty, ISet.empty, ISet.empty)

    override def append(r1: Rels, r2: => Rels): Rels =
      // With primaries, the left one wins: None with Some(PlayerRel) gives PlayerRel, while
      // Some(ImageRel) with Some(PlayerRel) keeps ImageRel.
      Rels(
        r1.primary orElse r2.primary
      , r1.technical |+| r2.technical
      , r1.source |+| r2.source
      , r1.unknown |+| r2.unknown
      )
  }

  import argonaut._

  implicit def RelsCodecJson: CodecJson[Rels] = {
    import Argonaut._
    // The JSON field names are fixed here, so renaming one breaks existing serialized data.
    casecodec4(Rels.apply, Rels.unapply)("primary", "technical", "source", "unknown")
  }

  def fromIFramely(i: com.lorvoria.transfusion.iframely.Rel): Rels = {
    val newSource = ISet.singleton(iframelyRel)
    val newSourceRel: Rels =
      Rels(None, ISet.empty, newSource, ISet.empty)
    // go from iframely -> iframe+ data type
    val rels: ISet[Rel] = ISet.fromFoldable(i.toList map Rel.fromString)
    // accumulate into Rels
    newSourceRel |+| rels.foldMap({
      // The fold walks the ISet in its sort order, so when several primaries appear, the one first
      // in that order is kept rather than the first in the input.
      case RelPrimaryRel(pr) =>
          Rels(Some(pr), ISet.empty, ISet.empty, ISet.empty)
      case RelTechnicalRel(pr) =>
          Rels(None, ISet.singleton(pr), ISet.empty, ISet.empty)
      // Source rels in the input are dropped, so iframelyRel is the only source recorded.
      case RelSourceRel(_) =>
          mzero[Rels]
      case RelUnknown(u) =>
          Rels(None, ISet.empty, ISet.empty, ISet.singleton(u))
    })
  }

}
