// A plain stand-in for the servers navi calls that can't be had here: the iFramely API, an oEmbed
// provider and the allowed-origins service. Every answer is computed from the request (url,
// maxwidth) or from the origins it was started with. Run: UpstreamStandIn <port> [origin template …]
package com.lorvoria.standin

import java.net.{InetSocketAddress, URI}

import argonaut._, Argonaut._
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.apache.http.client.utils.URLEncodedUtils
import scala.collection.JavaConverters._

object UpstreamStandIn {

  def main(args: Array[String]): Unit = {
    val server = start(args.headOption.fold(9090)(_.toInt), args.toList.drop(1))
    println(s"Upstream stand-in on http://127.0.0.1:${server.getAddress.getPort}: /iframely, /oembed, /origins")
  }

  /** Serves on 127.0.0.1:port (0 picks a free port); origins default to any localhost origin. */
  def start(port: Int, allowedOrigins: List[String]): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    val origins = if (allowedOrigins.isEmpty) List("http://localhost:*") else allowedOrigins
    server.createContext("/", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = {
        val query = URLEncodedUtils.parse(exchange.getRequestURI, "UTF-8").asScala.map(p => p.getName -> p.getValue).toMap
        val (status, json) = exchange.getRequestURI.getPath match {
          case "/origins" => (200, origins.asJson)
          case "/iframely" if query.get("api_key").forall(_.isEmpty) => (403, Json("error" := "api_key is required"))
          case "/iframely" => answer(query)(iframely)
          case "/oembed" if query.get("format").exists(_ != "json") => (501, Json("error" := "only json"))
          case "/oembed" => answer(query)(oembed)
          case _ => (404, Json("error" := "not found"))
        }
        val body = json.nospaces.getBytes("UTF-8")
        exchange.getResponseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, body.length)
        exchange.getResponseBody.write(body)
        exchange.close()
      }
    })
    server.start()
    server
  }

  private def answer(query: Map[String, String])(embed: (String, Int) => Json): (Int, Json) =
    query.get("url").filter(_.nonEmpty).fold((400, Json("error" := "url is required"))) { url =>
      (200, embed(url, query.get("maxwidth").flatMap(w => scala.util.Try(w.toInt).toOption).getOrElse(640)))
    }

  private def height(width: Int): Int = width * 9 / 16

  private def iframe(url: String, width: Int): String =
    s"""<iframe src="${url.replace("\"", "&quot;")}" width="$width" height="${height(width)}" frameborder="0"></iframe>"""

  private def title(url: String): String = "Embed of " + new URI(url).getHost

  private def iframely(url: String, width: Int): Json = Json(
    "url" := url,
    "meta" := Json("title" := title(url), "canonical" := url, "site" := "stand-in"),
    "links" := Json("player" := List(Json(
      "href" := url,
      "type" := "text/html",
      "rel" := List("player", "html5"),
      "media" := Json("width" := width, "height" := height(width)),
      "html" := iframe(url, width)))),
    "rel" := List("player"),
    "html" := iframe(url, width))

  /** A video for a URL whose path names a video, else rich. */
  private def oembed(url: String, width: Int): Json = Json(
    "version" := "1.0",
    "type" := (if (new URI(url).getPath.contains("video")) "video" else "rich"),
    "title" := title(url),
    "provider_name" := "stand-in",
    "html" := iframe(url, width),
    "width" := width,
    "height" := height(width))
}
