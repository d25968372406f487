/*
 * Directives that answer a Left with a 400 carrying the error as JSON and pass a Right value on to
 * the inner route; request bodies are parsed before Reads validation.
 */
package com.github.belrotor.akka_http.directives

import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.server.Directive1
import akka.http.scaladsl.server.Directives._
import com.github.belrotor.akka_http.Helper
import com.github.belrotor.akka_http.PlayJsonSupport._
import com.github.belrotor.play_json.JsonHelper
import play.api.libs.json._

trait CommonDirectives {

  def withRight[R](either: Either[JsValue, R]): Directive1[R] =
    either.fold(
      err ⇒ complete(HttpResponse(400, entity = Helper.getJsonHttpEntity(err))),
      res ⇒ provide(res)
    )

  // An empty body yields JsNull instead of failing to unmarshal
  def withJson: Directive1[JsValue] =
    extractRequest.flatMap { req ⇒
      if (req.entity.isKnownEmpty()) {
        provide(JsNull)
      } else entity(as[JsValue])
    }

  /**
   * Yields the validated value paired with the raw JSON it came from; an empty body reaches the
   * Reads as JsNull.
   */
  def withCast[R](reads: Reads[R]): Directive1[(R, JsValue)] =
    withJson.flatMap { json ⇒
      JsonHelper.validate(json)(reads).fold(
        err ⇒ complete(HttpResponse(400).withEntity(Helper.getJsonHttpEntity(err))),
        res ⇒ provide(res → json)
      )
    }

  /**
   * Validates JSON already at hand, without reading the request entity again.
   */
  def withCast[R](reads: Reads[R], input: JsValue): Directive1[R] =
    JsonHelper.validate(input)(reads).fold(
      err ⇒ complete(HttpResponse(400).withEntity(Helper.getJsonHttpEntity(err))),
      res ⇒ provide(res)
    )

}
