package controllers

import models.Identity
import play.api.Play.current
import services.Role.Role

object Auth {
  /**
    * True when application.conf lists the user's e-mail under the role's name. resourceId "" is the
    * whole catalog.
    */
  def isAuthorized(user: Identity, resourceId: String, role: Role): Boolean =
    current.configuration.getStringSeq(role.toString).exists(_.contains(user.email))
}
