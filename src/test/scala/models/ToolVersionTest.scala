/*
 * Checks ToolVersion's form binding, the keys of its JSON output, and its BSON round trip through
 * the "versions" collection. The first two tests need no running application. The third runs
 * inside withApp, so ReactiveMongoPlugin reaches the in-memory server.
 */
package models

import scala.util.Try

import controllers.MongoTest
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.Play.current
import play.api.libs.concurrent.Execution.Implicits.defaultContext
import play.api.libs.json.{JsString, Json}
import play.api.test.Helpers.{await, defaultAwaitTimeout}
import play.modules.reactivemongo.ReactiveMongoPlugin
import reactivemongo.api.collections.default.BSONCollection
import reactivemongo.bson.{BSONDocument, BSONObjectID}
import ToolVersion._

class ToolVersionTest extends MongoTest {
  val id = "0123456789abcdef01234567"
  /**
   * The values of tool_id, author, status and downloads appear nowhere in version, so the equality
   * in formBindsInput holds only if the form sets those fields itself.
   */
  val input = Map("id" -> id, "tool_id" -> "t", "version" -> "1.0", "author" -> "x", "status" -> "9",
    "downloads" -> "5", "creationDate" -> "1000", "whatsnew" -> "news", "params.sample_input" -> "in",
    "params.queueName" -> "queue", "reviews[0]" -> "good")
  /**
   * In Params order, only sample_input and queueName are set.
   */
  val params = Params(None, Some("in"), None, Some("queue"), None, None)
  /**
   * creationDate "1000" binds to the instant 1000 milliseconds after the epoch.
   */
  val version = ToolVersion(Some(id), "", "1.0", None, Some(params), "", None, ToolStatus.Registered,
    InterfaceLevel.Level1, Some(new DateTime(1000)), None, 0, "news", None, Some(List("good")))

  @Test def formBindsInput(): Unit = {
    assertEquals(version, form.bind(input).get)
    // Each pair replaces one key: a non-hex id character, an empty version, an empty whatsnew.
    for (bad <- Seq("id" -> "0123456789abcdef0123456z", "version" -> "", "whatsnew" -> ""))
      assertTrue(bad.toString, form.bind(input + bad).hasErrors)
  }

  @Test def jsonPublishesKeys(): Unit = {
    val json = Json.toJson(version)
    assertEquals(JsString(""), json \ "toolId")
    assertEquals(JsString(id), json \ "toolVersionId")
    assertEquals(JsString("news"), json \ "whatsNew")
    // queueName is published under the key extractorName.
    assertEquals(JsString("queue"), json \ "params" \ "extractorName")
    assertEquals(JsString("in"), json \ "params" \ "sampleInput")
    assertEquals(JsString(new DateTime(1000).toString), json \ "creationDate")
  }

  @Test def storedVersionReadsBack(): Unit = withApp {
    val versions = ReactiveMongoPlugin.db(current).collection[BSONCollection]("versions")
    // Try turns an exception from the reader into a Failure.
    def read(id: String) = Try(await(versions.find(BSONDocument("_id" -> BSONObjectID(id))).one[ToolVersion]))
    val noParams = version.copy(id = Some(BSONObjectID.generate.stringify), params = None)
    val noVersion = BSONObjectID.generate
    await(versions.insert(version))
    await(versions.insert(noParams))
    // Stores version's document under a new id with the "version" element removed.
    await(versions.insert(BSONDocument(
      ToolVersionBSONWriter.write(version.copy(id = Some(noVersion.stringify))).elements.filter(_._1 != "version"))))
    assertEquals(Some(version), read(id).get)
    // A version stored without params reads back with an all-None Params, not None.
    assertEquals(Some(noParams.copy(params = Some(Params(None, None, None, None, None, None)))), read(noParams.id.get).get)
    // A missing version field makes reading fail instead of giving None.
    assertTrue(read(noVersion.stringify).isFailure)
  }
}
