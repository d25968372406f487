/*
 * Turns values from caller-supplied thunks into JSON HTTP responses for routes. done does the work
 * for synchronous values, and the status helpers only choose its status code. The Either and
 * Future variants pass rendering to Helper.getHttpResponse, and the Future ones turn a failed
 * future into a logged 400.
 */
package com.github.belrotor.akka_http.directives

import akka.http.scaladsl.model.{HttpResponse, StatusCode, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.github.belrotor.akka_http.Helper
import com.github.belrotor.play_json._
import org.slf4j.Logger
import play.api.libs.json._

import scala.concurrent.{ExecutionContext, Future}

trait CompleteDirectives {

  /**
   * A fixed 501 route with a plain-text body that bypasses the JSON helpers.
   */
  val notImplemented = complete(StatusCodes.NotImplemented, "Not implemented")

  /**
   * complete takes its argument by name, so res runs on each request, not when the route is built.
   */
  def done[T](res: () => T, statusCode: StatusCode = StatusCodes.OK)(implicit writes: Writes[T]): Route = {
    complete {
      res() match {
        // A JsValue is sent unchanged, so Writes[T] is used only for other values.
        case js: JsValue =>
          HttpResponse(statusCode, entity = Helper.getJsonHttpEntity(js))
        case any =>
          HttpResponse(statusCode, entity = Helper.getJsonHttpEntity(Json.toJson(any)))
      }
    }
  }

  def notFound[T](res: () => T)(implicit writes: Writes[T]): Route = done(res, StatusCodes.NotFound)

  def unauthorized[T](msg: () => T)(implicit writes: Writes[T]): Route = done(msg, StatusCodes.Unauthorized)

  def badRequest[T](res: () => T)(implicit writes: Writes[T]): Route = done(res, StatusCodes.BadRequest)

  def badGateway[T](res: () => T)(implicit writes: Writes[T]): Route = done(res, StatusCodes.BadGateway)

  def jsonEither[L, R](res: () => Either[L, R], view: String = "json", download: Option[String] = None)
                      (implicit errorWrites: Writes[L], dataWrites: Writes[R]): Route = {

    // Helper.getHttpResponse handles the error or data rendering, the view and the download.
    complete(Helper.getHttpResponse(res(), view, download))
  }

  def futureJsonEither[E, D](f: () => Future[Either[E, D]], view: String = "json", download: Option[String] = None)
                            (implicit errorWrites: Writes[E], dataWrites: Writes[D], ec: ExecutionContext, log: Logger): Route = {
    complete(
      f()
        .map(either => Helper.getHttpResponse(either, view, download))
        .recover {
          // Any failure of the future becomes the same 400 reply, and its cause goes only to the
          // log.
          case e =>
            log.error("Future error", e)
            HttpResponse(
              400,
              entity = Helper.getJsonHttpEntity(errorObj("Can't build response", unexpected = true))
            )
        }
    )
  }

  def futureJson[R](f: () => Future[R])(implicit writes: Writes[R], ec: ExecutionContext, log: Logger): Route = {
    complete(
      f()
        .map(r => HttpResponse(200, entity = Helper.getJsonHttpEntity(r)))
        .recover {
          case e =>
            log.error("Future error", e)
            HttpResponse(
              400,
              entity = Helper.getJsonHttpEntity(errorObj("Can't build response", unexpected = true))
            )
        }
    )
  }

}
