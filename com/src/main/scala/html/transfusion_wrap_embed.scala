/*
 * Passes an already-built Html fragment through unchanged, wrapped only in surrounding newlines.
 */
package html

import play.twirl.api.Html

class transfusion_wrap_embed extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[String,Html,play.twirl.api.HtmlFormat.Appendable] {

  def apply(iri: String, html: Html):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        Seq[Any](format.raw("""
"""),_display_(html),format.raw("""
"""))}
    }
  }

  def render(iri:String,html:Html): play.twirl.api.HtmlFormat.Appendable = apply(iri,html)

  def f:((String,Html) => play.twirl.api.HtmlFormat.Appendable) = (iri,html) => apply(iri,html)

  def ref: this.type = this

}

object transfusion_wrap_embed extends transfusion_wrap_embed
