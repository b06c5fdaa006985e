package models

/**
  * A tool version's parameters, in the order that ToolVersion's form and BSON reader pass them.
  */
case class Params(
                   dockerfile: Option[String],
                   sample_input: Option[String],
                   sample_output: Option[String],
                   queueName: Option[String],
                   dockerimageName: Option[String],
                   extractorDef: Option[String]
                 )

object ToolStatus {
  val Registered = 0
}

object InterfaceLevel {
  val Level1 = 1
}
