/*
 * Renders an HTML5 video player with browser controls. Its single source is videoIri, declared as
 * MP4, with fallback text for browsers that lack the video element.
 */
package html

object transfusion_video_Scope0 {

class transfusion_video extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[String,com.lorvoria.transfusion.data.NonEmptyString,play.twirl.api.HtmlFormat.Appendable] {

  def apply(resourceIri: String, videoIri: com.lorvoria.transfusion.data.NonEmptyString):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        Seq[Any](format.raw("""
"""),format.raw("""<video controls>
  <source src=""""),_display_(videoIri),format.raw("""" type="video/mp4" />
  Your browser does not support the video element.
</video>
"""))}
    }
  }

  def render(resourceIri:String,videoIri:com.lorvoria.transfusion.data.NonEmptyString): play.twirl.api.HtmlFormat.Appendable = apply(resourceIri,videoIri)

  def f:((String,com.lorvoria.transfusion.data.NonEmptyString) => play.twirl.api.HtmlFormat.Appendable) = (resourceIri,videoIri) => apply(resourceIri,videoIri)

  def ref: this.type = this

}

}

object transfusion_video extends transfusion_video_Scope0.transfusion_video
