package com.github.belrotor.play_json

import play.api.libs.json.{JsError, JsValue, Reads}

object JsonHelper {

  /**
   * Right is the read value; Left is the validation errors rendered as JSON.
   */
  def validate[T](json: JsValue)(reads: Reads[T]): Either[JsValue, T] =
    reads.reads(json).fold(errors => Left(JsError.toJson(errors)), Right(_))
}
