/*
 * Builds Akka HTTP directives that parse a named request parameter into an Either; lenient forms
 * pass the Either on, while strict forms complete a Left with a 400 JSON response.
 */
package com.github.belrotor.akka_http.directives

import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.server.Directive1
import play.api.libs.json.JsValue

trait ParamDirectives {

  import com.github.belrotor.akka_http.Helper._
  import akka.http.scaladsl.server.Directives._

  val pathAndQuery =
    // Yields the request path and parsed query as a two-value tuple.
    textract { ctx =>
      val uri = ctx.request.uri
      (uri.path, uri.query())
    }

  /**
   * Errors stay in the provided Left instead of ending the route, so the caller decides;
   * withParamStrict turns them into a 400.
   */
  def withParam[P](paramName: String, f: String => Either[JsValue, P]): Directive1[Either[JsValue, P]] =
    // Headers and query go to getParam with the parser f, and its Either is provided unchanged.
    textract { ctx =>
      (ctx.request.headers, ctx.request.uri.query())
    } tflatMap { case (headers, query) =>
      provide {
        getParam(paramName, headers, query)(f)
      }
    }

  def withParamStrict[P](paramName: String, f: String => Either[JsValue, P]): Directive1[P] =
    withParam(paramName, f) flatMap {
      // A Left completes the request with status 400 and the error as a JSON entity, while a Right
      // is provided downstream.
      _.fold(err => complete(HttpResponse(400, entity = getJsonHttpEntity(err))), provide)
    }

  def withStrParam(paramName: String): Directive1[Either[JsValue, String]] =
    // Right(_) accepts any text, so this parser never produces a Left itself.
    withParam(paramName, Right(_))

  def withStrParamStrict(paramName: String): Directive1[String] =
    withParamStrict(paramName, Right(_))

}
