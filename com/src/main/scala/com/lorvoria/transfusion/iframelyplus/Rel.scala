/*
 * Models a link relation as one of three known kinds (primary, technical or source), or as the raw
 * string when none of them matches. A string is parsed by trying each kind in turn. The JSON codec
 * reads and writes the relation as a plain string. Prisms pick out a single kind, and values from
 * the iframely Rel are turned into an ordered set. The Order ranks a relation by its kind before
 * its contents.
 */
package com.lorvoria.transfusion.iframelyplus

import argonaut.Argonaut._
import argonaut._
import com.lorvoria.transfusion.iframelyplus.rel.{SourceRel, TechnicalRel, PrimaryRel}
import monocle.Prism

import scalaz.std.string._
import scalaz.{ISet, Order}

sealed trait Rel extends Product with Serializable

final case class RelPrimaryRel(pr: PrimaryRel) extends Rel
final case class RelTechnicalRel(pr: TechnicalRel) extends Rel
final case class RelSourceRel(pr: SourceRel) extends Rel
final case class RelUnknown(rel: String) extends Rel

object Rel {

  def fromString(s: String): Rel = {
    // The order of the attempts decides ties, so a string that more than one kind accepts becomes
    // primary. Strings that no kind accepts are kept as they are in RelUnknown.
    PrimaryRel.fromString(s).map(RelPrimaryRel(_))
      .orElse(TechnicalRel.fromString(s).map(RelTechnicalRel(_)))
      .orElse(SourceRel.fromString(s).map(RelSourceRel(_)))
      .getOrElse(RelUnknown(s))
  }

  def toString(r: Rel): String = r match {
    case RelPrimaryRel(pr) => PrimaryRel.toString(pr)
    case RelTechnicalRel(tr) => TechnicalRel.toString(tr)
    case RelSourceRel(sr) => SourceRel.toString(sr)
    case RelUnknown(s) => s
  }

  implicit def RelCodecJson: CodecJson[Rel] =
    // Decoding fails only when the JSON value is not a string, because any unrecognised name
    // decodes to RelUnknown.
    CodecJson(toString(_).jencode, c => for {
      s <- c.as[String]
    } yield fromString(s))

  def relPrimaryRel: Prism[Rel, PrimaryRel] =
    Prism((rel: Rel) => rel match {
      case RelPrimaryRel(p) => Some(p)
      case _ => None
    })(p => RelPrimaryRel(p))

  def relTechnicalRel: Prism[Rel, TechnicalRel] =
    Prism((rel: Rel) => rel match {
      case RelTechnicalRel(t) => Some(t)
      case _ => None
    })(p => RelTechnicalRel(p))

  def relSourceRel: Prism[Rel, SourceRel] =
    Prism((rel: Rel) => rel match {
      case RelSourceRel(t) => Some(t)
      case _ => None
    })(p => RelSourceRel(p))

  def relUnknown: Prism[Rel, String] =
    Prism((rel: Rel) => rel match {
      case RelUnknown(s) => Some(s)
      case _ => None
    })(s => RelUnknown(s))

  def fromIFramely(i: com.lorvoria.transfusion.iframely.Rel): ISet[Rel] = {
    // The ISet uses RelInstances, so strings that give equal Rel values are stored once.
    ISet.fromFoldable(i.toList.map(Rel.fromString))
  }

  // Same kinds compare by their own order; across kinds:
  // primary > technical > source > unknown
  implicit val RelInstances: Order[Rel] = new Order[Rel] {
    import scalaz.Ordering
    import scalaz.Ordering._
    import scalaz.syntax.order._
    // The same-kind cases must come first, so the later cases see only mixed kinds. For example,
    // technical against source reaches the GT case.
    def order(x: Rel, y: Rel): Ordering = (x, y) match {
      case (RelPrimaryRel(pr1), RelPrimaryRel(pr2)) => pr1 ?|? pr2
      case (RelTechnicalRel(tr1), RelTechnicalRel(tr2)) => tr1 ?|? tr2
      case (RelSourceRel(sr1), RelSourceRel(sr2)) => sr1 ?|? sr2
      case (RelUnknown(u1), RelUnknown(u2)) => u1 ?|? u2
      case (_: RelPrimaryRel, _) => GT
      case (_: RelUnknown, _) => LT
      case (_, _: RelPrimaryRel) => LT
      case (_, _: RelUnknown) => GT
      case (_: RelTechnicalRel, _: RelSourceRel) => GT
      case (_: RelSourceRel, _: RelTechnicalRel) => LT
    }
  }

}
