package models

import play.api.data.Form
import play.api.data.Forms._
import reactivemongo.bson.Macros

/**
  * A tool of the catalog, stored in the "tools" collection under an ObjectId _id.
  */
case class Tool(
                 title: String,
                 url: Option[String],
                 shortdesc: Option[String],
                 description: Option[String],
                 citation: Option[String],
                 video: Option[String],
                 tooltype: String,
                 deployments: List[String]
               )

object Tool {
  /**
    * Deployments are edited as comma separated text; a form without the field binds an empty list.
    */
  val form = Form(
    mapping(
      "title" -> nonEmptyText,
      "url" -> optional(text),
      "shortdesc" -> optional(text),
      "description" -> optional(text),
      "citation" -> optional(text),
      "video" -> optional(text),
      "tooltype" -> text.verifying("error.tooltype", ToolType.stringMap.contains _),
      "deployments" -> default(text, "").transform[List[String]](
        _.split(",").map(_.trim).filter(_.nonEmpty).toList, _.mkString(", "))
    )(Tool.apply)(Tool.unapply)
  )

  implicit val toolHandler = Macros.handler[Tool]
}

object ToolType {
  val stringMap = Map("extractor" -> "Extractor", "converter" -> "Converter", "software" -> "Software")
}
