/*
 * Renders a single self-closing HTML img tag whose src is the given image IRI.
 */
package html

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import com.lorvoria.transfusion.data.NonEmptyString

object transfusion_img_Scope0 {

class transfusion_img extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template1[NonEmptyString,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(imageIri: NonEmptyString):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// The IRI is HTML-escaped by _display_, while the surrounding tag text is emitted raw; no alt
// attribute is written.
Seq[Any](format.raw/*1.29*/("""
<img src=""""),_display_(/*2.11*/imageIri),format.raw/*2.19*/("""" />
"""))}
    }
  }

  def render(imageIri:NonEmptyString): play.twirl.api.HtmlFormat.Appendable = apply(imageIri)

  def f:((NonEmptyString) => play.twirl.api.HtmlFormat.Appendable) = (imageIri) => apply(imageIri)

  def ref: this.type = this

}

}

/**
 * This singleton is the entry point callers use, for example html.transfusion_img(iri).
 */
object transfusion_img extends transfusion_img_Scope0.transfusion_img
