/*
 * Renders a link-preview card as HTML. A thumbnail link and a text link both point at iri, and the
 * title is always shown. The thumbnail, description, author and website each appear only when
 * their Option is defined. Callers use the singleton's apply or render. Both return one HtmlFormat
 * fragment, built by joining literal markup and _display_-written values in a fixed order.
 */
package html

import com.lorvoria.transfusion.data.NonEmptyString

object transfusion_summary_Scope0 {

class transfusion_summary extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[NonEmptyString,NonEmptyString,Option[NonEmptyString],Option[NonEmptyString],Option[NonEmptyString],Option[NonEmptyString],play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The parameters come in the order thumbnail, author, website, description, but the output puts
   * description before author and website. Positional callers must follow this signature, not the
   * markup order.
   */
  def apply(iri: NonEmptyString, title: NonEmptyString, thumbnail: Option[NonEmptyString], author: Option[NonEmptyString],
  website: Option[NonEmptyString], description: Option[NonEmptyString]):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        Seq[Any](format.raw("""

"""),format.raw("""<div class="lorvoria-summary-card">
  <a class="lorvoria-summary-card-link-thumbnail" href=""""),_display_(iri),format.raw("""">
    """),_display_(thumbnail.map { t =>_display_(Seq[Any](format.raw("""<img class="lorvoria-summary-card-thumbnail" src=""""),_display_(t),format.raw("""" />""")))}),format.raw("""
  """),format.raw("""</a>
  <a class="lorvoria-summary-card-link" href=""""),_display_(iri),format.raw("""">
    <span class="lorvoria-summary-card-title">"""),_display_(title),format.raw("""</span>
    """),_display_(description.map { d =>_display_(Seq[Any](format.raw("""<span class="lorvoria-summary-card-description">"""),_display_(d),format.raw("""</span>""")))}),format.raw("""
    """),_display_(author.map { a =>_display_(Seq[Any](format.raw("""<span class="lorvoria-summary-card-author">"""),_display_(a),format.raw("""</span>""")))}),format.raw("""
    """),_display_(website.map { w =>_display_(Seq[Any](format.raw("""<span class="lorvoria-summary-card-website">"""),_display_(w),format.raw("""</span>""")))}),format.raw("""
  """),format.raw("""</a>
</div>
"""))}
    }
  }

  def render(iri:NonEmptyString,title:NonEmptyString,thumbnail:Option[NonEmptyString],author:Option[NonEmptyString],website:Option[NonEmptyString],description:Option[NonEmptyString]): play.twirl.api.HtmlFormat.Appendable = apply(iri,title,thumbnail,author,website,description)

  def f:((NonEmptyString,NonEmptyString,Option[NonEmptyString],Option[NonEmptyString],Option[NonEmptyString],Option[NonEmptyString]) => play.twirl.api.HtmlFormat.Appendable) = (iri,title,thumbnail,author,website,description) => apply(iri,title,thumbnail,author,website,description)

  def ref: this.type = this

}

}

/**
 * Singleton instance that callers invoke as html.transfusion_summary(...).
 */
object transfusion_summary extends transfusion_summary_Scope0.transfusion_summary
