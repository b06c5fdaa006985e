/*
 * Serves the pages and posts that add and edit catalog tools, and uploads, serves and removes
 * their icons. A tool is kept in "tools" under an ObjectId made here, and its icons are GridFS
 * files that point back through metadata.tool_id. Showing and editing go through withTool, which
 * answers NotFound before any other work, and each write ends in a redirect to the tool's edit
 * page. Every save passes through allowed, so only admins change deployments.
 */
package controllers

import scala.concurrent.Future

import models.Tool
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.mvc._
import play.modules.reactivemongo.MongoController
import reactivemongo.api.collections.default.BSONCollection
import reactivemongo.api.gridfs.{DefaultFileToSave, GridFS, ReadFile}
import reactivemongo.api.gridfs.Implicits._
import reactivemongo.bson.{BSONDocument, BSONObjectID, BSONValue}
import services.Role.Role_Admin
import SignIn.user

/**
  * Adding and editing tools, stored in the "tools" collection, and their icons, stored in GridFS
  * with the tool's id in each file's metadata.
  */
object Application extends Controller with MongoController {
  /**
   * A def, so the collection is looked up again on every call; gridFS below is the same.
   */
  private def tools = db.collection[BSONCollection]("tools")

  private def gridFS = GridFS(db)

  private def byId(id: String) = BSONDocument("_id" -> BSONObjectID(id))

  /** Deployments are taken from the request for admins only; anyone else's tool keeps `kept`. */
  private def allowed(tool: Tool, kept: List[String])(implicit request: RequestHeader) =
    // user reads the signed-in identity from this request, and "" asks about the whole catalog.
    // With no user, exists is false and kept replaces the posted list.
    if (user.exists(Auth.isAuthorized(_, "", Role_Admin))) tool else tool.copy(deployments = kept)

  private def icon(toolId: String) =
    // headOption keeps the first matching file only, so a tool with several icons shows one.
    gridFS.find[BSONDocument, ReadFile[BSONValue]](BSONDocument("metadata.tool_id" -> toolId)).headOption

  private def withTool(id: String)(f: Tool => Future[Result]) =
    // A missing tool yields NotFound without calling f, so f always gets a stored tool.
    tools.find(byId(id)).one[Tool].flatMap(_.map(f).getOrElse(Future.successful(NotFound)))

  def newTool = Action { implicit request =>
    Ok(views.html.editTool(None, Tool.form, None))
  }

  def createTool = Action.async { implicit request =>
    Tool.form.bindFromRequest.fold(
      errors => Future.successful(BadRequest(views.html.editTool(None, errors, None))),
      tool => {
        // The id is made here so the redirect can name the new tool.
        val id = BSONObjectID.generate
        // Nil as kept means a non-admin's new tool starts with no deployments.
        tools.insert(BSONDocument("_id" -> id) ++ Tool.toolHandler.write(allowed(tool, Nil)))
          .map(_ => Redirect(routes.Application.editToolPage(id.stringify)))
      })
  }

  def editToolPage(id: String) = Action.async { implicit request =>
    withTool(id)(tool => icon(id).map(icon => Ok(views.html.editTool(Some(id), Tool.form.fill(tool), icon))))
  }

  def editTool(id: String) = Action.async { implicit request =>
    // The stored tool is read before binding, so an unknown id answers NotFound even for an
    // invalid form.
    withTool(id)(stored => Tool.form.bindFromRequest.fold(
      errors => icon(id).map(icon => BadRequest(views.html.editTool(Some(id), errors, icon))),
      tool => tools.update(byId(id), allowed(tool, stored.deployments))
        .map(_ => Redirect(routes.Application.editToolPage(id)))))
  }

  /**
   * The body parser writes each uploaded file to GridFS while it arrives, tagged with this tool's
   * id.
   */
  def saveIconFile(id: String) = Action.async(gridFSBodyParser(gridFS, (filename: String, contentType: Option[String]) =>
    DefaultFileToSave(filename, contentType, metadata = BSONDocument("tool_id" -> id)))) { request =>
    // Waits until every file is stored before redirecting; with no files it redirects at once.
    Future.sequence(request.body.files.map(_.ref)).map(_ => Redirect(routes.Application.editToolPage(id)))
  }

  def getIconFile(id: String) = Action.async {
    // id names the GridFS file, not the tool; when no file matches, the answer is NotFound.
    serve(gridFS, gridFS.find[BSONDocument, ReadFile[BSONValue]](byId(id)), CONTENT_DISPOSITION_INLINE)
  }

  def removeIconFile(id: String, toolId: String) = Action.async {
    // toolId only picks the redirect target.
    gridFS.remove(BSONObjectID(id)).map(_ => Redirect(routes.Application.editToolPage(toolId)))
  }
}
