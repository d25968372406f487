/*
 * Looks up a named request value in the headers or query string, case-insensitively, and converts
 * it through a caller-supplied parser; any thrown error is turned into a 400 reply.
 */
package com.github.belrotor.akka_http

import akka.http.scaladsl.model.{HttpHeader, HttpResponse, Uri}
import akka.http.scaladsl.server.ExceptionHandler
import akka.http.scaladsl.server.Directives._
import play.api.libs.json.{JsString, JsValue, Json}

package object directives {

  def getParam[P](paramName: String, headers: Iterable[HttpHeader], query: Uri.Query)(f: String => Either[JsValue, P]): Either[JsValue, P] = {

    val h = headers.find(_.name.equalsIgnoreCase(paramName)).map(_.value)
    val q = query.find(_._1.equalsIgnoreCase(paramName)).map(_._2)

    // The header value is listed first, so it wins over a query value of the same name.
    List(h, q).flatten.headOption match {
      // A parser error e becomes {"Wrong param 'id'": e} when paramName is "id".
      case Some(p) => f(p).left.map(err => Json.obj(s"Wrong param '$paramName'" -> err))
      case None => Left(JsString(s"Param '$paramName' isn't specified"))
    }
  }

  val exceptionHandler = ExceptionHandler {
    case e: Throwable =>
      // Every throwable becomes a 400 whose body is the exception message, empty when it has none.
      complete(HttpResponse(400).withEntity(Option(e.getMessage).getOrElse("")))
  }

}
