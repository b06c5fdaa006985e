package services

/**
  * Roles that application.conf grants, each to the e-mails listed under its name.
  */
object Role extends Enumeration {
  type Role = Value
  val Role_Admin = Value
}
