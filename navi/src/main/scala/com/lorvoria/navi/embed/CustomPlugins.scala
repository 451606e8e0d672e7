/*
 * Reads custom embed plugin entries from the configuration list under one key and merges them into
 * a single URL trie that maps URL patterns to oEmbed endpoints. Each entry needs an endpoint URI
 * and a list of pattern strings. Every pattern in an entry points at that entry's one endpoint.
 * Bad endpoints or patterns become ConfigException BadValue failures. Lookups split a java URI
 * into scheme, dot-separated host labels and path, then match them against the trie.
 */
package com.lorvoria.navi.embed

import java.net.URI

import com.lorvoria.newton.Newton
import com.lorvoria.transfusion.data.parsing.UrlParsing
import com.lorvoria.transfusion.data.{Http, Https, InvalidScheme, PathMatcher, Scheme, SchemeDomainPath, UrlTrie}
import com.lorvoria.transfusion.data.{UrlBreakResult, UrlBreaker}
import com.typesafe.config.ConfigException.BadValue
import scalaz._
import Scalaz._
import Validation.FlatMap._

object CustomPlugins {

  private val customLoc = "lorvoria.embed.custom"

  def load(config: Newton): Newton.Fig[CustomPlugins] =
    for {
      sps <- config getObjectList customLoc
      // The fold merges all entries through CustomPluginsMonoid, so an empty list yields the empty
      // trie.
      ps  <- loadPlugins(sps)
    } yield ps.fold

  private def loadUri(config: Newton, path: String): Newton.Fig[URI] =
    config.getString(path) flatMap {sUri =>
      import com.typesafe.config.ConfigException
      // Only URISyntaxException is caught; it becomes a BadValue naming the config path and the
      // bad text.
      try {
        (new URI(sUri)).successNel
      } catch {
        case err: java.net.URISyntaxException =>
          (new ConfigException.BadValue(path, sUri + " was not a valid URL"): ConfigException).failureNel
      }
    }

  private val loadPlugin: Newton => Newton.Fig[CustomPlugins] =
    // mkPlugin runs only when both the endpoint and the schemes load.
    n => (loadUri(n, "endpoint") tuple (n getStringList "schemes")) flatMap {
      case (e, s) => mkPlugin(e, s)
    }

  private val loadPlugins: IList[Newton] => Newton.Fig[IList[CustomPlugins]] =
    ns => ns traverse loadPlugin

  private def mkPlugin(endpoint: URI, schemes: IList[String]): Newton.Fig[CustomPlugins] = {
    import UrlParsing._

    // an unparseable scheme is kept on the left for the error message
    val oChunks = schemes traverseU {
      // The disjunction traverse stops at the first unparsable pattern, so ["ok", "bad1", "bad2"]
      // reports only "bad1".
      s => parseUrl(s) cata (_.right, s.left)
    }

    oChunks.fold(
      s => urlParseError(s),
      schms => CustomPlugins(UrlTrie.buildList(OEmbedPlugin(endpoint), schms)).successNel
    )
  }

  implicit def CustomPluginsMonoid: Monoid[CustomPlugins] = new Monoid[CustomPlugins] {
    def zero: CustomPlugins = CustomPlugins(UrlTrie.empty)

    def append(f1: CustomPlugins, f2: => CustomPlugins): CustomPlugins =
      CustomPlugins(f1.trie |+| f2.trie)
  }

  private def urlParseError[A](str: String): Newton.Fig[A] = {
    import com.typesafe.config.ConfigException
    val err: ConfigException = new BadValue(customLoc, str + " is not a valid URL")
    err.failureNel
  }

}

sealed trait CustomPlugin

final case class OEmbedPlugin(u: URI) extends CustomPlugin

final case class CustomPlugins(trie: UrlTrie[PathMatcher[CustomPlugin]]) {

  implicit def JavaUrlBreaker: UrlBreaker[URI] = UrlBreaker((u: URI) => {
    val scheme: UrlBreakResult[Scheme] = u.getScheme match {
      case "http" => Http.right
      case "https" => Https.right
      // getScheme keeps case and gives null for a relative URI, so "HTTP" or no scheme ends up
      // here.
      case s => InvalidScheme(s).left
    }

    // getHost is null where the host is no plain DNS name (an underscore or a non-ASCII letter)
    val hostParts = IList.fromList(
      Option(u.getHost).toList.flatMap(h => (h split '.').toList)
    )

    // path without its leading slash
    val path = u.getPath drop 1

    scheme map (SchemeDomainPath(_, hostParts, path))
  })

  def matchUrl(url: URI): UrlBreakResult[Option[CustomPlugin]] =
    // Uses the JavaUrlBreaker above and returns a left when the scheme is not http or https.
    UrlTrie.matchUrl(url, trie)
}
