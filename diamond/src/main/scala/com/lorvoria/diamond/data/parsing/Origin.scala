package com.lorvoria.diamond.data.parsing

import scalaz._

import scala.util.parsing.combinator.RegexParsers

sealed trait Scheme  {
  val defaultPort: Int
}

case object Http extends Scheme {
  override val defaultPort: Int = 80
  override def toString = "http"
}

case object Https extends Scheme {
  override val defaultPort: Int = 443
  override def toString = "https"
}

sealed trait Wildcard
/**
 * The trait and object share a name so Wildcard serves as both the type and the value in
 * disjunctions.
 */
case object Wildcard extends Wildcard {
  override def toString = "*"
}

/**
  * An allowed origin template, in which each part may be wildcarded.
  *
  * @param scheme Option, as the scheme may be omitted
  * @param firstHostSegment The first host segment, or a wildcard to allow any
  * @param additionalHostSegments The remaining host segments, starting with '.'
  * @param port Option, as the port may be omitted; the scheme's default port is then expected
  */
final case class AllowedOrigin(scheme: Option[Scheme \/ Wildcard], firstHostSegment: String \/ Wildcard, additionalHostSegments: Option[String], port: Option[Int \/ Wildcard]) {
  def matches(originScheme: Scheme, originHost: String, originPort: Int): Boolean = {
    // a lone * matches every origin; otherwise a missing port means the scheme's default port
    if(scheme.isEmpty && firstHostSegment == \/-(Wildcard) && additionalHostSegments.isEmpty && port.isEmpty) true
    else {
      // With a wildcard first segment, the host only has to end with the remaining segments, so
      // "*.example.com" also matches "a.b.example.com", and a bare "*" host matches any host.
      if(!scheme.forall(_.leftMap(_ == originScheme).map(_ => true).merge) ||
        !firstHostSegment.leftMap(seg => originHost == seg + additionalHostSegments.mkString).map(_ => originHost.endsWith(additionalHostSegments.mkString)).merge ||
        !port.map(_.leftMap(_ == originPort).map(_ => true).merge).getOrElse(originScheme.defaultPort == originPort)) false
      else true
    }
  }

  override def toString =
    scheme.map(_.fold(_.toString, _.toString) + "://").mkString +
      firstHostSegment.fold(_.toString, _.toString) +
      additionalHostSegments.mkString +
      port.map(":" + _.fold(_.toString, _.toString)).mkString
}

/**
  * Parser for allowed origin templates.
  */
object OriginParsing extends RegexParsers {
  private def startP = "^".r ^^ (_ => ())

  private def wildcardP[A]: Parser[A \/ Wildcard] = "*" ^^ (_ => \/-(Wildcard))

  private def httpP: Parser[Scheme] = "http" ^^ (_ => Http)

  private def httpsP: Parser[Scheme] = "https" ^^ (_ => Https)

  /**
   * httpsP must be tried before httpP: "http" is a prefix of "https", so httpP would succeed first
   * and "://" would then fail on the leftover "s".
   */
  private def schemeTemplateP = ((httpsP | httpP) ^^ (s => -\/(s))) | wildcardP

  /**
   * Uppercase letters are not accepted, so templates must be lowercase.
   */
  private def firstHostSegmentTemplateP = ("""[a-z0-9\\-]+""".r ^^ (s => -\/(s))) | wildcardP

  private def additionalHostSegmentsP: Parser[String] = """(\.[a-z0-9\\-]+)+""".r

  /**
   * At most five digits keeps toInt from overflowing, but values above 65535 are still accepted.
   */
  private def portP = """[0-9]{1,5}""".r ^^ (_.toInt)

  private def portTemplateP = (portP ^^ (p => -\/(p))) | wildcardP

  private def endP = "$".r ^^ (_ => ())

  // TODO handle ? and # and user:password@
  // TODO some improvement could be to limit the number of segments or check each segment length is < 64 chars
  def allowedOriginP: Parser[AllowedOrigin] =
    (startP ~ (schemeTemplateP ~ "://" ^^ { case scheme ~ "://" => scheme }).? ~ firstHostSegmentTemplateP ~ additionalHostSegmentsP.? ~ (":" ~ portTemplateP ^^ { case ":" ~ port => port }).? ~ endP) map {
      case _ ~ scheme ~ fstSeg ~ addnlSeg ~ port ~ _ => AllowedOrigin(scheme, fstSeg, addnlSeg, port)
    }

  def parseAllowedOrigin(string: String): String \/ AllowedOrigin = parse(allowedOriginP, string) match {
    case Success(result, _) => \/-(result)
    case NoSuccess(msg, _) => -\/(msg)
  }
}
