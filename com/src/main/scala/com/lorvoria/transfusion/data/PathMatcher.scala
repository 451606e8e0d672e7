package com.lorvoria.transfusion.data

import scalaz._
import scalaz.std.tuple._
import scalaz.syntax.bifunctor._
import scalaz.syntax.monoid._
import scalaz.syntax.traverse._

import scala.util.matching.Regex

final case class PathMatcher[A](list: IList[(Regex, A)]) {

  /** Find the first value whose key matches the given path String. */
  def matchPath(path: String): Option[A] = {
    // unapplySeq matches only the whole path, and a regex with capture groups never matches here,
    // since only an empty group list counts.
    list.find(_._1.unapplySeq(path).exists(_.isEmpty)).map(_._2)
  }

}

object PathMatcher extends PathMatcherInstances {

  /** Build a path matcher from a simple pattern string and a value to return. */
  def build[A](s: String, a: A): PathMatcher[A] = buildList(IList((s, a)))

  /** Build a path matcher from a list of pattern String keys into a value. */
  def buildList[A](list: IList[(String, A)]): PathMatcher[A] = {
    PathMatcher(list map (_.leftMap (regexify)))
  }

  private val specials =
    List('[', '(', ')', '{', '}', '.', '^', '$', '?', '|', '+')

  private def fixRegex(c: Char): List[Char] = c match {
    case x if specials.contains(x) => List('\\', x)
    case '*' => List('.', '*')
    case x => List(x)
  }

  // '*' becomes '.*' and the characters in specials are escaped
  private  def regexify(s: String): Regex = {
    val cs = s.toCharArray.toList
    val fixed = cs.flatMap(fixRegex)
    String.copyValueOf(fixed.toArray).r
  }
}

private [transfusion] trait PathMatcherInstances {

  implicit def PathMatcherMonoid[A]: Monoid[PathMatcher[A]] = new Monoid[PathMatcher[A]] {
    def zero: PathMatcher[A] = PathMatcher(IList.empty)
    // Entries of f1 come first, so on overlapping patterns the left matcher's value wins.
    def append(f1: PathMatcher[A], f2: => PathMatcher[A]) = PathMatcher(f1.list |+| f2.list)
  }

  implicit def PathMatcherHigherKinded: Traverse[PathMatcher] = {
    new Traverse[PathMatcher] {
      override def traverseImpl[G[_], A, B](fa: PathMatcher[A])
                                                (f: A => G[B])
                                                (implicit AppG: Applicative[G]):
      G[PathMatcher[B]] = {
        // Order and regexes are kept; only values change.
        AppG.map(
          fa.list.traverse[G, (Regex, B)](pair =>
            pair.traverse(f)
          )
        )(x => PathMatcher(x))
      }
    }
  }

}
