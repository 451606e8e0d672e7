/*
 * Stores values under domain names, walking segments from the last one toward the first, so names
 * sharing a suffix share a path. A "*" segment ends the path in a leaf that matches every deeper
 * name. build makes a trie for one name, union and the Monoid merge tries, and matchDomain returns
 * the value at the exact node or at the first wildcard reached.
 */
package com.lorvoria.transfusion.data

import scalaz._, Scalaz._

sealed trait DomainTrie[A] {
  /**
   * A wildcard always holds a value; a branch holds one only when some name ends exactly there.
   */
  def terminal: Boolean =
    this match {
      case WildcardLeaf(_) => true
      case Branch(value, _) => value.isDefined
    }

  /**
   * A wildcard absorbs a branch on either side, dropping that branch's value and children; two
   * branches combine their values and, through the Monoid below, each child they share by key.
   */
  def union(other: => DomainTrie[A])(implicit SA: Semigroup[A]): DomainTrie[A] =
    this match {
      case WildcardLeaf(v1) =>
        other match {
          case WildcardLeaf(v2) => DomainTrie.wildcard(v1 |+| v2)
          case Branch(_, _) => DomainTrie.wildcard(v1)
        }
      case Branch(v1, p1) => other match {
        case WildcardLeaf(v) => DomainTrie.wildcard(v)
        case Branch(v2, p2) => DomainTrie.branch(v1 |+| v2, p1 |+| p2)
      }
    }

  def matchDomain(domainSegments: IList[String]): Option[A] =
    matchDomainReversed(domainSegments.reverse)

  def matchDomainReversed(reversedDomainSegments: IList[String]): Option[A] =
    this match {
      // a wildcard matches whatever segments remain, including none
      case WildcardLeaf(value) =>
        Some(value)
      case Branch(value, prefixes) => {
        reversedDomainSegments match {
          case INil() => value
          case ICons(head, tail) =>
            // An unknown segment gives None, even when this branch holds a value.
            prefixes.lookup(head).flatMap(_.matchDomainReversed(tail))
        }
      }
    }

}

object DomainTrie  {
  def empty[A]: DomainTrie[A] = Branch[A](None, IMap.empty)

  private def buildReversed[A](a: A, reversedDomainSegments: IList[String]): DomainTrie[A] =
    reversedDomainSegments match {
      case INil() => branch(Some(a), IMap.empty)
      case ICons(head, tail) =>
        head match {
          // Segments left of the "*" are dropped: a.*.com reverses to com, *, a and builds com ->
          // wildcard, so the a is lost.
          case "*" => DomainTrie.wildcard(a)
          case _ => branch(None, IMap(head -> buildReversed(a, tail)))
        }
    }

  def build[A](a: A, domainSegments: IList[String]): DomainTrie[A] =
    buildReversed(a, domainSegments.reverse)

  def wildcard[A](a: A): DomainTrie[A] = WildcardLeaf(a)

  def branch[A](a: Option[A], prefixes: IMap[String, DomainTrie[A]]): DomainTrie[A] = Branch(a, prefixes)

  implicit def DomainTrieMonoid[A](implicit SA: Semigroup[A]): Monoid[DomainTrie[A]] = new Monoid[DomainTrie[A]] {
    // The empty branch is the identity: its None and empty map leave a branch unchanged, and a
    // wildcard absorbs it.
    def zero: DomainTrie[A] = DomainTrie.empty
    def append(f1: DomainTrie[A], f2: => DomainTrie[A]): DomainTrie[A] = f1 union f2
  }

  implicit def DomainTrieEqual[A](implicit EA: Equal[A]): Equal[DomainTrie[A]] = new Equal[DomainTrie[A]] {
    def equal(a1: DomainTrie[A], a2: DomainTrie[A]) = a1 match {
      case WildcardLeaf(v1) => a2 match {
        case WildcardLeaf(v2) => v1 === v2
        case Branch(_, _) => false
      }
      case Branch(v1, p1) => a2 match {
        case WildcardLeaf(_) => false
        // Comparing the child maps finds Equal for each subtrie through this same implicit.
        case Branch(v2, p2) => v1 === v2 && p1 === p2
      }
    }
  }

  implicit def DomainHigherKinded: Traverse[DomainTrie] = new Traverse[DomainTrie] {
    override def traverseImpl[G[_], A, B](fa: DomainTrie[A])(f: A => G[B])(implicit AppG: Applicative[G]): G[DomainTrie[B]] = fa match {
        case WildcardLeaf(v) => AppG.map(f(v))(WildcardLeaf(_))
        case Branch(v, ps) => {
          val gb = v.traverse(f)
          val gps = ps.traverse((x: DomainTrie[A]) => x.traverse(f))
          AppG.lift2[Option[B], IMap[String, DomainTrie[B]], DomainTrie[B]](DomainTrie.branch(_, _))(gb, gps)
        }
      }
  }
}

final case class WildcardLeaf[A](value: A) extends DomainTrie[A]
final case class Branch[A](value: Option[A], prefixes: IMap[String, DomainTrie[A]]) extends DomainTrie[A]
