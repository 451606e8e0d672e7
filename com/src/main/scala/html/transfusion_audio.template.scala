/*
 * Renders an HTML audio player with one MP3 source that points at the audio IRI, plus fallback
 * text for browsers that lack the audio element.
 */
package html

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import com.lorvoria.transfusion.data.NonEmptyString

object transfusion_audio_Scope0 {

class transfusion_audio extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[String,NonEmptyString,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(resourceIri: String, audioIri: NonEmptyString):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// The type attribute is fixed to audio/mpeg, so every IRI passed in is announced as MP3; the audio
// IRI is escaped by _display_ before it is written into src.
Seq[Any](format.raw/*1.49*/("""
<audio controls>
  <source src=""""),_display_(/*3.17*/audioIri),format.raw/*3.25*/("""" type="audio/mpeg" />
  Your browser does not support the audio element.
</audio>
"""))}
    }
  }

  def render(resourceIri:String,audioIri:NonEmptyString): play.twirl.api.HtmlFormat.Appendable = apply(resourceIri,audioIri)

  def f:((String,NonEmptyString) => play.twirl.api.HtmlFormat.Appendable) = (resourceIri,audioIri) => apply(resourceIri,audioIri)

  def ref: this.type = this

}

}

object transfusion_audio extends transfusion_audio_Scope0.transfusion_audio
