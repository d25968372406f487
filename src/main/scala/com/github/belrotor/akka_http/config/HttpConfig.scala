/*
 * Loads the port, interface and redirect settings stored under a config key, decoding them with
 * the Play JSON format below.
 */
package com.github.belrotor.akka_http.config

import com.github.belrotor.core.ResourceHelper
import play.api.libs.json.{JsValue, Json, OFormat}

case class HttpConfig(port: Int, iface: String, redirect: String)

object HttpConfig {

  def get(key: String): Either[JsValue, HttpConfig] = ResourceHelper.getConfig[HttpConfig](key)

  implicit val format: OFormat[HttpConfig] = Json.format[HttpConfig]

}
