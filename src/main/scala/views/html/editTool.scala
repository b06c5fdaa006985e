package views.html

import play.twirl.api._
import play.twirl.api.TemplateMagic._

import play.api.templates._
import play.api.templates.PlayMagic._
import helper._
import play.api.data._
import controllers._
import models._
import reactivemongo.bson.BSONObjectID
import services.Role._

/**
 * Renders the page for adding or editing a tool: a form bound to a Form[Tool], plus an icon panel
 * when the tool already exists, all inside the main layout.
 */
object editTool extends BaseScalaTemplate[play.api.templates.HtmlFormat.Appendable, Format[play.api.templates.HtmlFormat.Appendable]](play.api.templates.HtmlFormat) with Template4[Option[String], Form[Tool], Option[reactivemongo.api.gridfs.ReadFile[reactivemongo.bson.BSONValue]], Option[Identity], play.api.templates.HtmlFormat.Appendable] {

    /**
     * Whether id is set picks the mode. For example, Some("abc") gives an "Edit Tool" heading, a
     * form posting to editTool("abc") and the icon panel, while None gives "Add a new Tool", a
     * form posting to createTool() and an empty icon column. With user left at its default None,
     * the deployments field is left out.
     */
    def apply(id: Option[String], form: Form[Tool], icon: Option[reactivemongo.api.gridfs.ReadFile[reactivemongo.bson.BSONValue]])(implicit user: Option[Identity] = None) = {
        // The whole body is passed to main with the title "Add/Edit A Tool", and user is handed on
        // explicitly as main's second argument list so the layout sees the same identity.
        _display_(Seq[Any](format.raw("\n\n"),
        _display_(Seq[Any](main("Add/Edit A Tool")(_display_(Seq[Any](format.raw("\n\n  <h2>\n    "),
            _display_(Seq[Any](if(id.isDefined) {
                // Shown when an id is present, so the form below edits an existing record.
                _display_(Seq[Any](format.raw(" Edit Tool ")))
            } else {
                // Shown when id is None, matching the form's createTool() target.
                _display_(Seq[Any](format.raw(" Add a new Tool")))
            })),
            format.raw("\n  </h2>\n\n    <div class=\"row\">\n        <div class=\"col-md-8\">\n            "),
            /* Tool form */
            format.raw("\n            "),
            _display_(Seq[Any](helper.form(if(id.isDefined) routes.Application.editTool(id.get) else routes.Application.createTool(), 'class -> "form-horizontal")(_display_(Seq[Any](format.raw("\n\n              "),

              _display_(Seq[Any](helper.inputText(form("title"), 'autofocus -> "autofocus", '_label -> "Title", 'size -> 80))),
              format.raw("\n\n              "),

              _display_(Seq[Any](helper.inputText(form("url"), '_label -> "URL", 'size -> 80))),
              format.raw("\n\n              "),

              _display_(Seq[Any](helper.textarea(form("shortdesc"), '_label -> "At a glance", 'placeholder -> "Short description", 'cols -> 80))),
              format.raw("\n\n              "),

              _display_(Seq[Any](helper.textarea(form("description"), '_label -> "Description", 'placeholder -> "Detailed description", 'cols -> 80))),
              format.raw("\n\n              "),

              _display_(Seq[Any](helper.textarea(form("citation"), '_label -> "Citation", 'cols -> 80))),
              format.raw("\n\n              "),

              _display_(Seq[Any](helper.inputText(form("video"), '_label -> "YouTube Video URL", 'size -> 80))),
              format.raw("\n\n              "),

              _display_(Seq[Any](helper.select(form("tooltype"), options(ToolType.stringMap), '_label -> "Tool Type", '_showConstraints -> false))),
              format.raw("\n              \n              "),

              // deployments can only be edited by admins
              _display_(Seq[Any](if(user.isDefined && Auth.isAuthorized(user.get, "", Role_Admin)) {
                // The deployments input appears only when user is set and Auth.isAuthorized
                // accepts it for Role_Admin with an empty second argument. For anyone else the
                // field is not written into the HTML at all.
                _display_(Seq[Any](format.raw("\n\t\t\t\t\t\t\t\t"),
                _display_(Seq[Any](helper.inputText(form("deployments"), '_label -> "Deployments (comma separated list)", 'size -> 80))),
                format.raw("\n\t\t\t\t\t\t\t")))
              })),

              format.raw("\n\n              <div class=\"form-actions\">\n                <input class=\"btn btn-default btn-primary\" type=\"submit\" value=\"Submit\">\n              </div>\n            ")))))),
            format.raw("\n            </div> "),
            format.raw("\n\n            "),
            /* Icon form */
            format.raw("\n            <div class=\"col-md-4\">\n              "),
            _display_(Seq[Any](if(id.isDefined) {
                // The icon panel is limited to existing tools because saveIconFile and
                // removeIconFile both take id.get. Without that guard, id.get would throw on None.
                _display_(Seq[Any](format.raw("\n                <h3>Icon</h3>\n                "),
                _display_(Seq[Any](if(icon.isDefined) {
                  // When an icon file exists, its filename, image and delete link are shown. Both
                  // routes cast the file's id to BSONObjectID to stringify it, so any other
                  // BSONValue kind throws at render time. The delete link carries both the icon id
                  // and the tool id.
                  _display_(Seq[Any](format.raw("\n                  "),
                  _display_(Seq[Any](icon.get.filename)),
                  format.raw(" <img src=\""),
                  _display_(Seq[Any](routes.Application.getIconFile(icon.get.id.asInstanceOf[BSONObjectID].stringify))),
                  format.raw("\" alt=\"Icon of the tool\" class=\"image-responsive icon\"> <a href=\""),
                  _display_(Seq[Any](routes.Application.removeIconFile(icon.get.id.asInstanceOf[BSONObjectID].stringify, id.get))),
                  format.raw("\" class=\"delete btn btn-default btn-danger\">Delete</a>\n                ")))
                } else {
                  // When there is no icon, an upload form is shown instead. It uses
                  // multipart/form-data so the browser sends the file's bytes, and the file field
                  // is named "icon".
                  _display_(Seq[Any](format.raw("\n                  "),
                  _display_(Seq[Any](helper.form(routes.Application.saveIconFile(id.get), 'enctype -> "multipart/form-data")(_display_(Seq[Any](format.raw("\n                    <input type=\"file\" name=\"icon\">\n                    <div>\n                      <input type=\"submit\" class=\"btn btn-default btn-primary\" value=\"Upload File\">\n                    </div>\n                  ")))))),
                  format.raw("\n                ")))
                })),
                format.raw("\n\n              ")))
            })),
            format.raw("\n            </div>\n    </div>  "),
            format.raw("\n\n"))))(user))),
        format.raw("\n")))
    }

    /**
     * Takes all four arguments in one list, with user given explicitly, and hands them to apply.
     */
    def render(id: Option[String], form: Form[Tool], icon: Option[reactivemongo.api.gridfs.ReadFile[reactivemongo.bson.BSONValue]], user: Option[Identity]): play.api.templates.HtmlFormat.Appendable = apply(id, form, icon)(user)

    /**
     * Curried form of apply, with the three page arguments first and then the user.
     */
    def f: ((Option[String], Form[Tool], Option[reactivemongo.api.gridfs.ReadFile[reactivemongo.bson.BSONValue]]) => (Option[Identity]) => play.api.templates.HtmlFormat.Appendable) = (id, form, icon) => (user) => apply(id, form, icon)(user)

    /**
     * Returns this same singleton object.
     */
    def ref: this.type = this

}
