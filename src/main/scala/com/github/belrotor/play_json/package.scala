package com.github.belrotor

import play.api.libs.json.{JsObject, JsValue, Json}

package object play_json {

  /**
   * The error body sent to clients: "data" is present only when it is given.
   */
  def errorObj(message: String, unexpected: Boolean = false, data: Option[JsValue] = None): JsObject =
    Json.obj("message" -> message, "unexpected" -> unexpected) ++ data.fold(Json.obj())(d => Json.obj("data" -> d))
}
