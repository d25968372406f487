/*
 * Starts an HTTP server from configuration and turns Either results into HTTP responses. bind
 * reads the "app.http" settings and binds the routes to their interface and port. getHttpResponse
 * turns Left into a 400 JSON error. It renders Right as JSON, or as a CSV attachment through
 * JsonCsvConverter. Both JSON paths build their bodies with getJsonHttpEntity.
 */
package com.github.belrotor.akka_http

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.HttpCharsets._
import akka.http.scaladsl.model.MediaTypes._
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.{ContentDispositionTypes, `Content-Disposition`}
import akka.http.scaladsl.server.Route
import akka.stream.ActorMaterializer
import com.github.belrotor.akka_http.config.HttpConfig
import com.github.belrotor.json_extra.JsonCsvConverter
import play.api.libs.json.{JsObject, JsValue, Json, Writes}

import scala.concurrent.Future

object Helper {

  /**
   * A config failure comes back unchanged as Left and nothing is bound; the Future completes once
   * the socket is bound.
   */
  def bind(routes: Route)(implicit actorSystem: ActorSystem, materializier: ActorMaterializer): Either[JsValue, (HttpConfig, Future[Http.ServerBinding])] = {
    // the routes are run on the actor system's dispatcher
    import actorSystem.dispatcher
    for {
      http <- HttpConfig.get("app.http").right
    } yield http -> Http().bindAndHandle(routes, http.iface, http.port)
  }

  def getJsonHttpEntity[D](json: D)(implicit writes: Writes[D]): ResponseEntity = {
    // The text is encoded as UTF-8 bytes so the body matches the charset declared on the content
    // type.
    val data = Json.prettyPrint(Json.toJson(json)).getBytes("UTF-8")
    val ct: ContentType.WithFixedCharset = ContentType(`application/json`.withParams(Map("charset" -> "utf-8")))
    HttpEntity(ct, data)
  }

  def getHttpResponse[E, D](either: Either[E, D], view: String = "json", download: Option[String] = None)(implicit errorWrites: Writes[E], dataWrites: Writes[D]) = {
    either.fold(
      err => {
        HttpResponse(400, entity = getJsonHttpEntity(Json.obj("error" -> err)))
      },
      data => {
        // Lower-casing makes "CSV" select csv; any other view gets a plain-text 400.
        view.toLowerCase match {
          case "csv" ⇒
            // CSV needs the data to serialize as a JSON array of objects; anything else, such as a
            // single object, falls back to a 200 JSON body holding an error message and the data.
            Json.toJson(data).asOpt[List[JsObject]] match {
              case Some(objects) ⇒
                HttpResponse(200)
                  .addHeader(`Content-Disposition`(ContentDispositionTypes.attachment, download.map(f ⇒ Map("filename" → f)).getOrElse(Map.empty)))
                  .withEntity(ContentType(`text/csv`, `UTF-8`), new JsonCsvConverter(objects).getCsvLines.mkString("\n"))
              case None ⇒
                HttpResponse(200, entity = getJsonHttpEntity(Json.obj("error" → "Response can't be transformed to csv", "data" → data)))
            }
          case "json" ⇒
            HttpResponse(200, entity = getJsonHttpEntity(Json.obj("data" -> data)))
          case _ ⇒ HttpResponse(400).withEntity(s"Unknown view '$view'. available: json, csv")
        }
      }
    )
  }
}
