package views.html

import models.Identity
import play.twirl.api.{Html, HtmlFormat}

/**
  * The page layout: an HTML page with the escaped title and the content.
  */
object main {
  def apply(title: String)(content: Html)(implicit user: Option[Identity]): Html = Html(
    s"<!DOCTYPE html>\n<html><head><title>${HtmlFormat.escape(title)}</title></head>\n<body>$content</body></html>\n")
}
