package com.github.belrotor.core

import com.github.belrotor.play_json.JsonHelper
import com.github.belrotor.snippets.helper.TryHelper
import com.typesafe.config.{ConfigFactory, ConfigRenderOptions}
import play.api.libs.json.{JsString, JsValue, Json, Reads}

object ResourceHelper {

  /**
   * Reads the setting at key from the application's config (application.conf) and validates it as
   * JSON; a missing key or a value of the wrong shape comes back as a Left.
   */
  def getConfig[T](key: String)(implicit reads: Reads[T]): Either[JsValue, T] =
    TryHelper.tryToEither(Json.parse(ConfigFactory.load().getValue(key).render(ConfigRenderOptions.concise())))
      .left.map(e => JsString(s"Can't read config '$key': ${e.getMessage}"))
      .right.flatMap(JsonHelper.validate(_)(reads))
}
