/*
 * Splits an http or https URL string into its scheme, host and path, and gives None when the text
 * does not fit that shape.
 */
package com.lorvoria.transfusion.data.parsing

import com.lorvoria.transfusion.data._

import scala.util.parsing.combinator._

final case class UrlChunks(scheme: Scheme, host: String, path: String)

object UrlParsing extends RegexParsers {
 private def httpP: Parser[Scheme] = "http://" ^^ { case _ => Http }
 private def httpsP: Parser[Scheme] = "https://" ^^ { case _ => Https }
 private def schemeP: Parser[Scheme] = httpP | httpsP
 // host runs up to the first slash, which is dropped from the result
 private def hostP: Parser[String] = ".+?/".r ^^ { case r => r.init }
 private def pathP: Parser[String] = ".+".r
 def urlP: Parser[UrlChunks] = schemeP ~ hostP ~ pathP ^^ {
   case a~b~c => UrlChunks(a, b, c)
 }
 def parseUrl(string: String): Option[UrlChunks] =
   // parse, unlike parseAll, ignores unread input, so anything after a newline is dropped.
   parse(urlP, string) match {
     case Success(result, _) => Some(result)
     case _ => None
   } 
}
