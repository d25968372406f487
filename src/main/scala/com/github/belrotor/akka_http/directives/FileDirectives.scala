/*
 * Akka HTTP directives that fetch a stored file or pass a multipart upload to FileUploader,
 * turning lookup errors into 400 JSON responses.
 */
package com.github.belrotor.akka_http.directives

import java.io.File

import akka.http.scaladsl.model.HttpResponse
import akka.http.scaladsl.server.Directive1
import com.github.belrotor.akka_http.FileUploader
import play.api.libs.json.JsValue

import scala.concurrent.Future

trait FileDirectives {

  import com.github.belrotor.akka_http.Helper._
  import akka.http.scaladsl.server.Directives._

  def withFile(fileName: String): Directive1[File] =
    // A lookup error completes the request with status 400 and a JSON body, and a found file goes
    // to the inner route.
    FileUploader.getFile(fileName).fold(err =>
      complete { HttpResponse(400, entity = getJsonHttpEntity(err)) }, provide)

  def uploadFile(fieldName: String = "file", fileName: String = ""): Directive1[Future[Either[JsValue, File]]] = {
    handleExceptions(exceptionHandler) tflatMap { _ =>
      fileUpload(fieldName) flatMap { case (meta, byteSource) =>
        // an explicit file name wins over the one sent by the client
        provide(FileUploader.upload(if (fileName.nonEmpty) fileName else baseName(meta.fileName), byteSource))
      }
    }
  }

  private def baseName(name: String): String =
    // Keeps the text after the last slash or backslash, so "C:\dir\a.txt" gives "a.txt". With
    // neither, -1 + 1 = 0 keeps the whole name.
    name.substring(math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
}

object FileDirectives extends FileDirectives
