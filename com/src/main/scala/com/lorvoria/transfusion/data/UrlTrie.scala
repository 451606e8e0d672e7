/*
 * Maps URLs to values through one domain trie per scheme, http and https. build splits a host on
 * dots into a domain trie whose entries are path matchers, and buildList and buildMany fold many
 * single-URL tries together with the monoid below, whose append unions each scheme's tries
 * pairwise. matchUrl breaks a URL into scheme, domain segments and path, picks that scheme's trie,
 * then matches the domain and finally the path.
 */
package com.lorvoria.transfusion.data

import com.lorvoria.transfusion.data.parsing.UrlChunks
import scalaz._
import scalaz.syntax.traverse._
import scalaz.syntax.equal._

final case class UrlTrie[A](http: DomainTrie[A], https: DomainTrie[A]) {
  /**
   * The argument is by-name so the monoid's lazy append can forward it unchanged.
   */
  def union(other: => UrlTrie[A])(implicit SemigroupA: Semigroup[A]): UrlTrie[A] =
    UrlTrie[A](this.http union other.http, this.https union other.https)
}

object UrlTrie extends UrlTrieInstances {
  def build[A](a: A, chunk: UrlChunks): UrlTrie[PathMatcher[A]] =
    chunk match {
      case UrlChunks(s, h, pth) =>
        val pm = PathMatcher.build(pth, a)
        // A host such as "a.example.com" becomes the segments a, example, com in that order.
        val dt = DomainTrie.build(pm, IList.fromList(h.split('.').toList))
        s match {
          case Http =>
            // The other scheme stays empty, so after unions a URL is only found under its own
            // scheme.
            UrlTrie(dt, DomainTrie.empty)
          case Https =>
            UrlTrie(DomainTrie.empty, dt)
        }
    }

  def buildList[A](a: A, chunks: IList[UrlChunks]): UrlTrie[PathMatcher[A]] =
    // An empty list gives the monoid's zero, two empty tries; resolving the monoid needs a
    // Semigroup for PathMatcher[A].
    chunks.foldMap(chunk => build(a, chunk))

  def buildMany[A](pairs: IList[(A, UrlChunks)]): UrlTrie[PathMatcher[A]] =
    pairs.foldMap {
      case (a, c) => build(a, c)
    }

  def empty[A]: UrlTrie[A] =
    UrlTrie(DomainTrie.empty, DomainTrie.empty)

  def matchUrl[U, A](u: U, urlTrie: UrlTrie[PathMatcher[A]])(implicit UU: UrlBreaker[U]): UrlBreakResult[Option[A]] =
    // The match runs only on the parts inside the break result, via map.
    UU.break(u).map(matchUrlParts(_, urlTrie))

  def matchUrlParts[A](urlParts: SchemeDomainPath, urlTrie: UrlTrie[PathMatcher[A]]): Option[A] =
    urlParts match {
      case SchemeDomainPath(scheme, DomainPath(domainSegments, path)) =>
        val trie = scheme match {
          case Http => urlTrie.http
          case Https => urlTrie.https
        }
        // Gives None when no domain matches; otherwise the matched path matcher decides.
        trie.matchDomain(domainSegments).flatMap(
          _.matchPath(path)
        )
    }
}

private[transfusion] trait UrlTrieInstances {
  implicit def UrlTrieMonoid[A](implicit SA: Semigroup[A]): Monoid[UrlTrie[A]] = new Monoid[UrlTrie[A]] {
    def zero: UrlTrie[A] =
      UrlTrie.empty[A]
    def append(f1: UrlTrie[A], f2: => UrlTrie[A]): UrlTrie[A] =
      f1 union f2
  }

  implicit def UrlTrieEqual[A](implicit EA: Equal[A]): Equal[UrlTrie[A]] = new Equal[UrlTrie[A]] {
    import DomainTrie._
    def equal(a1: UrlTrie[A], a2: UrlTrie[A]) =
      a1.http === a2.http && a1.https === a2.https
  }

  implicit def UrlTrieHigherKinded: Traverse[UrlTrie] = new Traverse[UrlTrie] {
    import DomainTrie._
    override def traverseImpl[G[_], A, B](fa: UrlTrie[A])(f: A => G[B])(implicit AppG: Applicative[G]): G[UrlTrie[B]] =
      // Effects run for the http trie before the https trie.
      AppG.lift2(UrlTrie.apply[B])(fa.http.traverse(f), fa.https.traverse(f))
  }
}
