// Stand-in for the sign-in service, which is not part of this code: the signed-in user is the
// e-mail that the request's X-User header names, as a signing-in proxy in front of the application
// would pass it on; no header, no user.
package models {
  case class Identity(email: String)
}

package controllers {
  import models.Identity
  import play.api.mvc.RequestHeader

  object SignIn {
    implicit def user(implicit request: RequestHeader): Option[Identity] =
      request.headers.get("X-User").map(Identity)
  }
}
