/*
 * Renders an HTML link whose href is the resource IRI and whose visible text is the title, both
 * typed as NonEmptyString, and returns an HtmlFormat appendable.
 */
package html

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import com.lorvoria.transfusion.data.NonEmptyString

object transfusion_anchor_Scope0 {

class transfusion_anchor extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[NonEmptyString,NonEmptyString,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(resourceIri: NonEmptyString, title: NonEmptyString):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// Literal markup is written unescaped through format.raw, while each interpolated value goes
// through _display_, which HTML-escapes it, so a quote inside the IRI cannot close the href
// attribute.
Seq[Any](format.raw/*1.48*/("""
<a href=""""),_display_(/*2.11*/resourceIri),format.raw/*2.22*/("""">"""),_display_(/*2.25*/title),format.raw/*2.30*/("""</a>
"""))}
    }
  }

  def render(resourceIri:NonEmptyString,title:NonEmptyString): play.twirl.api.HtmlFormat.Appendable = apply(resourceIri,title)

  def f:((NonEmptyString,NonEmptyString) => play.twirl.api.HtmlFormat.Appendable) = (resourceIri,title) => apply(resourceIri,title)

  def ref: this.type = this

}

}

object transfusion_anchor extends transfusion_anchor_Scope0.transfusion_anchor
