/*
 * Defines a tool-version record and the three ways it is converted: an HTML form mapping for user
 * input, a JSON writer for API output, and a BSON reader and writer for MongoDB storage. The form
 * takes dates as epoch milliseconds and fixes server-owned fields to constants. JSON renames
 * several keys and prints dates as strings. BSON keeps snake_case keys and stores dates as
 * BSONDateTime. Parameters are stored under "extractor_name" but appear as "extractorName" in JSON
 * and as queueName in the form.
 */
package models

import org.joda.time.DateTime
import play.api.data.Form
import play.api.data.Forms._
import play.api.data.format.Formats._
import play.api.data.validation.Constraints.pattern
import play.api.libs.json.{JsObject, JsString, JsValue, Json, Writes}
import reactivemongo.bson.{BSONDateTime, BSONDocument, BSONDocumentReader, BSONDocumentWriter, BSONObjectID}

/**
  * Version of a particular tool.
  *
  */
case class ToolVersion(
                        id: Option[String],
                        tool_id: String = "",
                        version: String,
                        url: Option[String],
                        params: Option[Params],
                        author: String = "",
                        vmImageName: Option[String],
                        status: Int,
                        interfaceLevel: Int,
                        creationDate: Option[DateTime],
                        updateDate: Option[DateTime],
                        downloads: Int = 0,
                        whatsnew: String = "",
                        compatibility: Option[String],
                        reviews: Option[List[String]]
                      )

/**
 * The form mapping never takes tool_id, author, status, interfaceLevel or downloads from the
 * request. Binding always sets them to "", "", Registered, Level1 and 0, so callers must fill them
 * in afterwards. An id must be 24 hex characters and is normalized through BSONObjectID. Dates
 * arrive as epoch milliseconds, so 0 becomes 1970-01-01T00:00Z as a DateTime.
 */
object ToolVersion {
  import ToolStatus._
  import InterfaceLevel._

  /**
    * Mapping string id to BSONObjectID and dates in millisecs
    */
  val form = Form(
    mapping(
      "id" -> optional(of[String].verifying(pattern("""[a-fA-F0-9]{24}""".r, "constraint.objectId", "error.objectId"))),
      "tool_id" -> ignored(""),
      "version" -> nonEmptyText,
      "url" -> optional(of[String]),
      "params" -> optional(mapping(
        "dockerfile" -> optional(of[String]),
        "sample_input" -> optional(of[String]),
        "sample_output" -> optional(of[String]),
        "queueName" -> optional(of[String]),
        "dockerimageName" -> optional(of[String]),
        "extractorDef" -> optional(of[String])
      )(Params.apply)(Params.unapply)),
      "author" -> ignored(""),
      "vmImageName" -> optional(of[String]),
      "status" -> ignored(Registered),
      "interfaceLevel" -> ignored(Level1),
      "creationDate" -> optional(of[Long]),
      "updateDate" -> optional(of[Long]),
      "downloads" -> ignored(0),
      "whatsnew" -> nonEmptyText,
      "compatibility" -> optional(of[String]),
      "reviews" -> optional(list(text))
    ) (
    (id, tool_id, version, url, params, author, vmImageName, status, interfaceLevel, creationDate, updateDate, downloads, whatsnew, compatibility, reviews) =>
      ToolVersion(id.map(BSONObjectID(_).stringify), tool_id, version, url, params, author, vmImageName, status, interfaceLevel,
        creationDate.map(date => new DateTime(date)), updateDate.map(date => new DateTime(date)), downloads, whatsnew, compatibility, reviews)
    ) (
    (t: ToolVersion) => Some((t.id, t.tool_id, t.version, t.url, t.params, t.author, t.vmImageName, t.status, t.interfaceLevel, t.creationDate.map(_.getMillis),
      t.updateDate.map(_.getMillis), t.downloads, t.whatsnew, t.compatibility, t.reviews))
    )
  )

  /**
    * Serializes to JSON. Mainly used to convert dates
    */
  implicit val toolVersionWrites = new Writes[ToolVersion] {
    // Declared inside the Writes object so the Json.obj calls below pick it up implicitly for
    // creationDate and updateDate.
    implicit val jodaDateWrites: Writes[DateTime] = new Writes[DateTime] {
      // Prints the Joda default ISO-8601 form including the zone offset, not milliseconds, so JSON
      // dates differ in format from form input.
      def writes(d: DateTime): JsValue = JsString(d.toString())
    }

    // Renames snake_case fields to camelCase, and exposes queueName under the key "extractorName".
    implicit val paramsWrites = new Writes[Params] {
      def writes(params: Params): JsObject = Json.obj(
        "dockerfile" -> params.dockerfile,
        "sampleInput" -> params.sample_input,
        "sampleOutput" -> params.sample_output,
        "extractorName" -> params.queueName,
        "dockerimageName" -> params.dockerimageName,
        "extractorDef" -> params.extractorDef
      )
    }

    // Exposes id as "toolVersionId" and tool_id as "toolId", and spells whatsnew as "whatsNew".
    def writes(t: ToolVersion): JsObject = Json.obj(
      "toolId" -> t.tool_id,
      "toolVersionId" -> t.id,
      "version" -> t.version,
      "url" -> t.url,
      "params" -> t.params,
      "author" -> t.author,
      "vmImageName" -> t.vmImageName,
      "status" -> t.status,
      "interfaceLevel" -> t.interfaceLevel,
      "creationDate" -> t.creationDate,
      "updateDate" -> t.updateDate,
      "downloads" -> t.downloads,
      "whatsNew" -> t.whatsnew,
      "compatibility" -> t.compatibility,
      "reviews" -> t.reviews
    )
  }

  /**
   * Rebuilds a ToolVersion from a stored document whose keys match those ToolVersionBSONWriter
   * produces.
   */
  implicit object ToolVersionBSONReader extends BSONDocumentReader[ToolVersion] {
    /**
     * Reads queueName from "extractor_name", the key writeParams uses. The argument order must
     * follow the Params field order used by the form mapping.
     */
    def readParams(doc: BSONDocument): Params = {
      Params(
        doc.getAs[String]("dockerfile"),
        doc.getAs[String]("sample_input"),
        doc.getAs[String]("sample_output"),
        doc.getAs[String]("extractor_name"),
        doc.getAs[String]("dockerimageName"),
        doc.getAs[String]("extractorDef")
      )
    }

    /**
     * The fields _id, tool_id, version, author, status, interfaceLevel, downloads and whatsnew are
     * read with .get. If any is absent or has another BSON type, a NoSuchElementException is
     * thrown.
     */
    def read(doc: BSONDocument): ToolVersion = {
      // Missing params fall back to empty values
      val params = doc.getAs[BSONDocument]("params") match {
        case Some(paramsDoc) => readParams(paramsDoc)
        // Because of this fallback, params is always Some after a read, even if it was None when
        // written.
        case _ => Params(None, None, None, None, None, None)
      }
      ToolVersion(
        Some(doc.getAs[BSONObjectID]("_id").get.stringify),
        doc.getAs[String]("tool_id").get,
        doc.getAs[String]("version").get,
        doc.getAs[String]("url"),
        Some(params),
        doc.getAs[String]("author").get,
        doc.getAs[String]("vmImageName"),
        doc.getAs[Int]("status").get,
        doc.getAs[Int]("interfaceLevel").get,
        doc.getAs[BSONDateTime]("creationDate").map(dt => new DateTime(dt.value)),
        doc.getAs[BSONDateTime]("updateDate").map(dt => new DateTime(dt.value)),
        doc.getAs[Int]("downloads").get,
        doc.getAs[String]("whatsnew").get,
        doc.getAs[String]("compatibility"),
        doc.getAs[List[String]]("reviews")
      )
    }
  }

  /**
   * Produces the stored document that ToolVersionBSONReader reads back.
   */
  implicit object ToolVersionBSONWriter extends BSONDocumentWriter[ToolVersion] {
    /**
     * A ToolVersion without an id gets a freshly generated ObjectId, so writing the same unsaved
     * value twice yields two different _id values.
     */
    def write(t: ToolVersion): BSONDocument = BSONDocument(
      "_id" -> BSONObjectID(t.id.getOrElse(BSONObjectID.generate.stringify)),
      "tool_id" -> t.tool_id,
      "version" -> t.version,
      "url" -> t.url,
      "params" -> writeParams(t.params),
      "author" -> t.author,
      "vmImageName" -> t.vmImageName,
      "status" -> t.status,
      "interfaceLevel" -> t.interfaceLevel,
      "creationDate" -> t.creationDate.map(date => new BSONDateTime(date.getMillis)),
      "updateDate" -> t.updateDate.map(date => new BSONDateTime(date.getMillis)),
      "downloads" -> t.downloads,
      "whatsnew" -> t.whatsnew,
      "compatibility" -> t.compatibility,
      "reviews" -> t.reviews
    )
    /**
     * A None value is written as a params document whose six fields are all None, not as a missing
     * params field.
     */
    def writeParams(paramsOpt: Option[Params]): BSONDocument = {
      // This tuple order must match the keys below. Swapping two entries would store one field's
      // value under another's key without any error.
      val (dockerfile, sample_input, sample_output, queueName, dockerimageName, extractorDef) =
        paramsOpt
          .map(p => (p.dockerfile, p.sample_input, p.sample_output, p.queueName, p.dockerimageName, p.extractorDef))
          .getOrElse((None, None, None, None, None, None))
      BSONDocument(
        "dockerfile" -> dockerfile,
        "sample_input" -> sample_input,
        "sample_output" -> sample_output,
        "extractor_name" -> queueName,
        "dockerimageName" -> dockerimageName,
        "extractorDef" -> extractorDef
      )
    }
  }
}
