/*
 * Checks the transfusion embed model. IFramely answers and each oEmbed type become IFramelyPlus,
 * and IFramelyPlus round-trips through JSON and decodes as an upstream embed when it has no type.
 * Fallback builds embeds from a MIME type and an HTML body, censorAll rewrites scripts and
 * smartframes, and UrlTrie matches plugin URL schemes. Fixtures go through decode, which turns any
 * parse or decode error into an AssertionError carrying the message.
 */
package com.lorvoria.transfusion

import argonaut._, Argonaut._
import com.lorvoria.transfusion.data._
import com.lorvoria.transfusion.data.NonEmptyString.unsafeNonEmptyString
import com.lorvoria.transfusion.data.parsing.UrlParsing
import com.lorvoria.transfusion.iframelyplus._
import com.lorvoria.transfusion.iframelyplus.rel._
import org.junit.Assert._
import org.junit.Test
import scalaz.{IList, ISet}

class EmbedModelTest {

  /**
   * Page URL given to the oEmbed and fallback builders, which use it wherever the answer has no
   * URL of its own.
   */
  private val page = unsafeNonEmptyString("http://video.example.com/watch/1")

  private def decode[A: DecodeJson](json: String): A =
    Parse.decodeEither[A](json).fold(e => throw new AssertionError(e), a => a)

  private val iframelyJson =
    """{"url": "http://video.example.com/watch/1",
      | "meta": {"title": "A video", "canonical": "http://video.example.com/watch/1", "site": "Example"},
      | "links": {
      |   "player": [{"media": {"width": 640, "height": 360}, "type": "text/html", "rel": ["player", "html5"],
      |               "href": "http://video.example.com/embed/1", "html": "<iframe src=\"http://video.example.com/embed/1\"></iframe>"}],
      |   "thumbnail": [{"type": "image/jpeg", "rel": ["thumbnail"], "href": "http://video.example.com/1.jpg"}]},
      | "rel": ["player"],
      | "html": "<iframe src=\"http://video.example.com/embed/1\"></iframe>"}""".stripMargin

  @Test def iFramelyAnswerBecomesIFramelyPlus(): Unit = {
    val plus = IFramelyPlus.fromIFramely(decode[IFramely](iframelyJson))
    assertEquals("A video", plus.title.toString)
    assertEquals("Example", plus.providerName.toString)
    // The answer's rel list makes player the primary rel, and conversion from IFramely adds
    // IFramelyRel to the source rels.
    assertEquals(Some(PlayerRel), plus.rels.primary)
    assertTrue(plus.rels.source.contains(IFramelyRel))
    assertEquals(ISet.singleton[TechnicalRel](Html5Rel), plus.links.players.headOption.get.rels.technical)
    assertEquals(Some(MediaFixed(640, 360, None)), plus.media)
    assertEquals("http://video.example.com/1.jpg", plus.links.thumbnails.headOption.get.href.toString)
    // The thumbnail had no html in the answer, yet its html holds an <img tag built for it.
    assertTrue(plus.links.thumbnails.headOption.get.html.toString.contains("<img"))
  }

  @Test def iFramelyPlusJsonRoundTrips(): Unit = {
    val plus = IFramelyPlus.fromIFramely(decode[IFramely](iframelyJson))
    assertEquals(plus, decode[IFramelyPlus](plus.asJson.nospaces))
  }

  private def fromOEmbed(json: String): IFramelyPlus =
    IFramelyPlus.fromUpstreamEmbed(page)(decode[UpstreamEmbed](json))

  @Test def oEmbedOfEachTypeBecomesIFramelyPlus(): Unit = {
    // A photo becomes an image embed: its url is the image link and its html an <img tag.
    val photo = fromOEmbed("""{"type": "photo", "url": "http://video.example.com/1.png", "width": 300, "height": 200, "author": "Ann"}""")
    assertEquals(Some(ImageRel), photo.rels.primary)
    assertTrue(photo.rels.source.contains(OEmbedRel))
    assertEquals("http://video.example.com/1.png", photo.links.images.headOption.get.href.toString)
    assertTrue(photo.html.string.contains("<img"))
    assertEquals("Ann", photo.authorName.toString)

    val video = fromOEmbed("""{"type": "video", "html": "<iframe width=\"480\"></iframe>", "width": 480, "height": 270,
                             | "thumbnail_url": "http://video.example.com/1.jpg", "thumbnail_width": 48, "thumbnail_height": 27}""".stripMargin)
    assertEquals(Some(PlayerRel), video.rels.primary)
    assertEquals("<iframe width=\"480\"></iframe>", video.html.string)
    assertEquals(Some(MediaFixed(480, 270, None)), video.media)
    // The video answer has no URL, so the player href is page; its thumbnail_* fields yield
    // exactly one thumbnail link.
    assertEquals(page.string, video.links.players.headOption.get.href.toString)
    assertEquals(1, video.links.thumbnails.length)

    val rich = fromOEmbed("""{"type": "rich", "html": "<div>rich</div>", "width": 400}""")
    assertEquals(Some(PlayerRel), rich.rels.primary)
    assertEquals("<div>rich</div>", rich.html.string)
    // Given only a width, the rich answer gets responsive media rather than the fixed media that
    // the video's width and height produced.
    assertTrue(rich.media.exists(_.isInstanceOf[MediaResponsive]))

    // The primary rel of a link answer depends on content: a title plus a thumbnail gives a
    // summary card, and an answer with nothing gives a file link anchored on page.
    val link = fromOEmbed("""{"type": "link", "title": "A page", "thumbnail_url": "http://video.example.com/1.jpg"}""")
    assertEquals(Some(SummaryRel), link.rels.primary)
    assertTrue(link.html.string.contains("A page"))

    val bareLink = fromOEmbed("""{"type": "link"}""")
    assertEquals(Some(FileRel), bareLink.rels.primary)
    assertTrue(bareLink.html.string.contains("<a href=\"" + page.string + "\""))
  }

  @Test def aPayloadWithoutTypeIsAnIFramelyPlus(): Unit = {
    val plus = IFramelyPlus.fromIFramely(decode[IFramely](iframelyJson))
    // Encoded IFramelyPlus JSON has no type field, and decoding it as UpstreamEmbed yields the
    // UpstreamIFramelyPlus case around an equal value.
    assertEquals(UpstreamIFramelyPlus(plus), decode[UpstreamEmbed](plus.asJson.nospaces))
  }

  /**
   * The raw Content-Type string goes to MimeType.fromString with its parameters, as in the charset
   * case below; body defaults to empty for the media types.
   */
  private def fallback(mimeType: String, body: String = ""): Option[IFramelyPlus] =
    Fallback.fallbackEmbed(page, MimeType.fromString(mimeType), body)

  @Test def fallbackEmbedsFollowTheMimeType(): Unit = {
    val image = fallback("image/png").get
    assertEquals(Some(ImageRel), image.rels.primary)
    assertEquals(ISet.singleton[SourceRel](FallbackRel), image.rels.source)
    assertTrue(image.html.string.contains("<img"))
    assertEquals(1, image.links.images.length)

    val audio = fallback("audio/mpeg").get
    assertEquals(Some(PlayerRel), audio.rels.primary)
    assertTrue(audio.html.string.contains("<audio"))

    val video = fallback("video/mp4").get
    assertEquals(Some(PlayerRel), video.rels.primary)
    assertTrue(video.html.string.contains("<video"))

    // Not every type gets an embed: image/tiff, PDF and an unparsable string all give None.
    assertEquals(None, fallback("image/tiff"))
    assertEquals(None, fallback("application/pdf"))
    assertEquals(None, fallback("nonsense"))
  }

  @Test def htmlFallbackIsASummaryCardOrAFileLink(): Unit = {
    val card = fallback("text/html; charset=utf-8",
      """<html><head><title>Doc title</title>
        |<meta property="og:title" content="OG title"><meta property="og:image" content="/pic.jpg">
        |<meta property="og:url" content="http://video.example.com/canonical">
        |<meta name="description" content="About it"><meta name="author" content="Bob"></head></html>""".stripMargin).get
    assertEquals(Some(SummaryRel), card.rels.primary)
    assertEquals("OG title", card.title.toString)
    assertEquals("http://video.example.com/canonical", card.canonicalIri.string)
    assertEquals("About it", card.description.toString)
    assertEquals("Bob", card.authorName.toString)
    assertEquals("http://video.example.com/pic.jpg", card.links.thumbnails.headOption.get.href.toString)
    assertTrue(card.html.string.contains("lorvoria-summary-card"))

    // A <title> alone is not enough for a summary card, so the result is a file link whose anchor
    // text is that title.
    val thin = fallback("text/html", "<html><head><title>Only a title</title></head></html>").get
    assertEquals(Some(FileRel), thin.rels.primary)
    assertEquals("Only a title", thin.title.toString)
    assertTrue(thin.html.string.contains(">Only a title</a>"))
  }

  /**
   * Builds a bare IFramelyPlus around raw html. The given link is its only link and supplies the
   * embed's rels, so only censorAll decides what changes.
   */
  private def withHtml(html: String, primary: Link, title: String = ""): IFramelyPlus = {
    val links = primary.linksSetter.modify(primary :: _)(Links.LinksInstances.zero)
    IFramelyPlus(SillyString.parseSilly(title), page, SillyString.emptySS, SillyString.parseSilly("desc"), SillyString.emptySS,
      SillyString.emptySS, SillyString.emptySS, SillyString.emptySS, SillyString.emptySS, primary.rels, links, None, unsafeNonEmptyString(html))
  }

  private def link(pr: PrimaryRel, href: String, mimeType: Option[MimeType]): Link =
    Link(None, Rels(Some(pr), ISet.empty, ISet.singleton(IFramelyRel), ISet.empty), SillyString.parseSilly(href), mimeType, SillyString.emptySS)

  @Test def censorAllReplacesScriptsAndSmartframes(): Unit = {
    val player = link(PlayerRel, "http://video.example.com/embed/1", Some(MimeType.textHtml))

    // A script in a titled player's html turns the embed into a summary: ScriptCensorRel is added
    // and the script is removed.
    val script = withHtml("<div><script>alert(1)</script></div>", player, "A video").censorAll
    assertEquals(Some(SummaryRel), script.rels.primary)
    assertTrue(script.rels.source.contains(ScriptCensorRel))
    assertFalse(script.html.string.contains("<script"))

    // An iframe recognised as a smartframe is replaced by a file link marked with
    // SmartframeCensorRel.
    val smartframe = withHtml("<iframe src=\"https://cdn.iframe.ly/abc\"></iframe>", player).censorAll
    assertEquals(Some(FileRel), smartframe.rels.primary)
    assertTrue(smartframe.rels.source.contains(SmartframeCensorRel))
    assertFalse(smartframe.html.string.contains("iframe.ly"))

    val image = link(ImageRel, "http://video.example.com/1.png", Some(MimeType.fromString("image/png")))
    // When the primary link is an image, censoring rebuilds an <img embed whose source set is only
    // FallbackRel.
    val toImage = withHtml("<script>x()</script>", image).censorAll
    assertEquals(Some(ImageRel), toImage.rels.primary)
    assertEquals(ISet.singleton[SourceRel](FallbackRel), toImage.rels.source)
    assertTrue(toImage.html.string.contains("<img"))

    val clean = withHtml("<iframe src=\"http://video.example.com/embed/1\"></iframe>", player).censorAll
    assertEquals(player.rels, clean.rels)
    assertEquals("<iframe src=\"http://video.example.com/embed/1\"></iframe>", clean.html.string)
  }

  @Test def pluginSchemesMatchThroughTheUrlTrie(): Unit = {
    // Both patterns map to the value videos; parseUrl(...).get throws if a pattern does not parse.
    val trie = UrlTrie.buildList("videos", IList("http://*.example.com/*", "https://www.site.org/video/*").map(s => UrlParsing.parseUrl(s).get))
    def matching(scheme: Scheme, host: String, path: String) =
      UrlTrie.matchUrlParts(SchemeDomainPath(scheme, IList.fromList(host.split('.').toList), path), trie)

    assertEquals(Some("videos"), matching(Http, "a.example.com", "watch/1"))
    assertEquals(Some("videos"), matching(Http, "a.b.example.com", ""))
    assertEquals(None, matching(Https, "a.example.com", "watch/1"))
    assertEquals(Some("videos"), matching(Https, "www.site.org", "video/123"))
    assertEquals(None, matching(Https, "www.site.org", "music/1"))
    assertEquals(None, matching(Http, "www.site.org", "video/123"))
    assertEquals(None, matching(Https, "site.org", "video/123"))
    assertEquals(None, UrlParsing.parseUrl("ftp://example.com/x"))
  }
}
