/*
 * Drives the tool controller through the router, with a fresh in-memory MongoDB for each test and
 * users signed in by the X-User header. Tools are created by form posts, and the redirect that
 * answers each one gives the test its edit URL. Later checks read the rendered HTML for field
 * values. The tests cover form validation, admin-only deployments, NotFound for unknown ids, and
 * the icon cycle of upload, serve and remove.
 */
package controllers

import org.junit.Assert._
import org.junit.Test
import play.api.http.Writeable
import play.api.test.FakeRequest
import play.api.test.Helpers._

class ApplicationTest extends MongoTest {
  /**
   * Counts as an admin only while the test configuration lists this address under Role_Admin, and
   * the deployments checks rely on that.
   */
  val admin = Some("admin@example.com")
  val tool = Seq("title" -> "Converter", "tooltype" -> "converter")

  def request(method: String, path: String, user: Option[String]) =
    // foldLeft over the Option adds the header for Some and leaves the request unsigned for None.
    user.foldLeft(FakeRequest(method, path))((request, email) => request.withHeaders("X-User" -> email))

  def page(path: String, user: Option[String] = None) = contentAsString(route(request(GET, path, user)).get)

  def post(path: String, user: Option[String], fields: (String, String)*) = {
    val result = route(request(POST, path, user).withFormUrlEncodedBody(fields: _*)).get
    // status waits for the result, so the post has taken effect before callers that ignore the
    // result read pages.
    status(result)
    result
  }

  /**
   * The redirect names the new tool's edit page, which is both its GET and POST path.
   */
  def create(user: Option[String], fields: (String, String)*) = redirectLocation(post("/tools", user, fields: _*)).get

  /**
   * Posts a hand-built multipart body with boundary XX and one "icon" part. The Writeable supplies
   * the multipart content type, and the path is the edit path with /edit changed to /icon.
   */
  def upload(edit: String, filename: String) = route(FakeRequest(POST, edit.replace("/edit", "/icon"))
    .withBody("--XX\r\nContent-Disposition: form-data; name=\"icon\"; filename=\"" + filename +
      "\"\r\nContent-Type: image/png\r\n\r\nPNG\r\n--XX--\r\n"))(
    new Writeable[String](_.getBytes, Some("multipart/form-data; boundary=XX"))).get

  @Test def addAndEditTool(): Unit = withApp {
    assertTrue(page("/tools/new").contains("Add a new Tool"))
    // " a, b,," trims and drops the blanks to List(a, b), shown again as "a, b".
    val edit = create(admin, tool :+ ("url" -> "http://example.com") :+ ("deployments" -> " a, b,,"): _*)
    val html = page(edit, admin)
    assertTrue(html.contains("Edit Tool"))
    assertTrue(html.contains("action=\"" + edit + "\""))
    assertTrue(html.contains("value=\"Converter\"") && html.contains("value=\"http://example.com\""))
    assertTrue(html.contains("value=\"converter\" selected"))
    assertTrue(html.contains("name=\"deployments\" value=\"a, b\""))
    assertEquals(Some(edit), redirectLocation(post(edit, admin, "title" -> "Renamed", "tooltype" -> "software")))
    assertTrue(page(edit).contains("value=\"Renamed\""))
  }

  @Test def invalidToolIsRejected(): Unit = withApp {
    val result = post("/tools", None, "title" -> "", "tooltype" -> "extractor")
    assertEquals(BAD_REQUEST, status(result))
    assertTrue(contentAsString(result).contains("This field is required"))
    // Anyone may create; the later edit fails because "none" is not a key of ToolType.stringMap.
    val edit = create(None, tool: _*)
    assertEquals(BAD_REQUEST, status(post(edit, None, "title" -> "T", "tooltype" -> "none")))
  }

  @Test def onlyAdminsSetDeployments(): Unit = withApp {
    assertTrue(page("/tools/new", admin).contains("name=\"deployments\""))
    // A signed-in non-admin and no user at all must behave alike.
    for (user <- Seq(Some("bob@example.com"), None)) {
      assertFalse(page("/tools/new", user).contains("name=\"deployments\""))
      val edit = create(user, tool :+ ("deployments" -> "x"): _*)
      // The non-admin's "x" was dropped on create, so the field is empty.
      assertTrue(page(edit, admin).contains("name=\"deployments\" value=\"\""))
      post(edit, admin, tool :+ ("deployments" -> "a"): _*)
      // The non-admin's title change is saved, but the stored deployment "a" is kept over "b".
      post(edit, user, "title" -> "Changed", "tooltype" -> "software", "deployments" -> "b")
      val html = page(edit, admin)
      assertTrue(html.contains("value=\"Changed\"") && html.contains("name=\"deployments\" value=\"a\""))
    }
  }

  @Test def unknownToolIsNotFound(): Unit = withApp {
    // A well-formed ObjectId that no tool has, so both GET and POST hit withTool's NotFound.
    val edit = "/tools/0123456789abcdef01234567/edit"
    assertEquals(NOT_FOUND, status(route(FakeRequest(GET, edit)).get))
    assertEquals(NOT_FOUND, status(post(edit, admin, tool: _*)))
  }

  @Test def uploadShowAndRemoveIcon(): Unit = withApp {
    val edit = create(None, tool: _*)
    assertEquals(Some(edit), redirectLocation(upload(edit, "icon.png")))
    val html = page(edit)
    // Once an icon exists, the page shows its filename instead of the upload form.
    assertTrue(html.contains("icon.png") && !html.contains("Upload File"))
    val icon = "src=\"(/icons/\\w+)\"".r.findFirstMatchIn(html).get.group(1)
    val file = route(FakeRequest(GET, icon)).get
    assertEquals("PNG", contentAsString(file))
    assertEquals(Some("image/png"), contentType(file))
    val remove = "href=\"(/icons/[^\"]+)\"".r.findFirstMatchIn(html).get.group(1)
    assertEquals(Some(edit), redirectLocation(route(FakeRequest(GET, remove)).get))
    assertTrue(page(edit).contains("Upload File"))
    // After removal, the file's own URL answers 404.
    assertEquals(NOT_FOUND, status(route(FakeRequest(GET, icon)).get))
  }

  @Test def submitWithoutFileStoresNoIcon(): Unit = withApp {
    val edit = create(None, tool: _*)
    // An empty filename still redirects, but the page shows that no icon was stored.
    assertEquals(Some(edit), redirectLocation(upload(edit, "")))
    assertTrue(page(edit).contains("Upload File"))
  }
}
