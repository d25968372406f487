/*
 * Stores uploaded byte streams as files under a configurable directory and looks them up again,
 * reporting problems as JSON values on the Left side of an Either. Every incoming name goes
 * through resolvePath, which confines it to that directory. upload tracks in-progress names in a
 * shared list guarded by its lock, so a second upload of the same name is refused until the first
 * finishes.
 */
package com.github.belrotor.akka_http

import java.io.File
import java.nio.file.{Path, Paths}

import akka.stream.scaladsl.{FileIO, Source}
import akka.util.ByteString
import com.github.belrotor.play_json.errorObj
import com.github.belrotor.snippets.helper.TryHelper
import play.api.libs.json.{JsString, JsValue, Json}

import scala.concurrent.Future
import scala.util.Try

object FileUploader {

  import Global._

  var downloadDir: String = "/home/demo/uploader"

  // names of files whose upload is currently in progress; read and changed only while holding its lock
  private val queue = collection.mutable.ListBuffer.empty[String]

  /**
   * Both paths are normalized before comparing, so with downloadDir "/home/demo/uploader" the name
   * "../etc" becomes "/home/demo/etc" and is rejected; a name resolving to the directory itself is
   * rejected too.
   */
  private def resolvePath(fileName: String): Path = {
    val base = Paths.get(downloadDir).toAbsolutePath.normalize()
    val path = Paths.get(downloadDir, fileName).toAbsolutePath.normalize()
    if (path.startsWith(base) && path != base) path
    else throw new IllegalArgumentException(s"File '$fileName' is outside of download directory")
  }

  def getFile(fileName: String): Either[JsValue, File] = {
    // The Try swallows resolvePath's exception, so an out-of-directory name gets the same "doesn't
    // exists" reply as a missing file.
    Try(resolvePath(fileName).toFile).toOption.filter(_.exists()) match {
      case Some(res) => Right(res)
      case None => Left(JsString(s"File '$fileName' doesn't exists"))
    }
  }

  def upload(fileName: String, source: Source[ByteString, Any]): Future[Either[JsValue, File]] = queue.synchronized {
    if(queue.contains(fileName)) Future.successful(Left(JsString(s"File '$fileName' is already uploading")))
    else {
      TryHelper.tryToEither {
        resolvePath(fileName)
      }.fold(err => Future.successful(Left(errorObj("can't get upload path", true, Some(Json.obj("error" -> err.getMessage))))), path => {

        // Registered under the lock before the stream starts, so a concurrent call with this name
        // sees it and is refused.
        queue += fileName

        val f = source.runWith(FileIO.toPath(path)).map { res =>
          val file = path.toFile
          if (res.wasSuccessful) {
            if(file.exists()) Right(file) else Left(JsString("Written file doesn't exist"))
          } else {
            // A failed write leaves no partial file behind.
            if (file.exists()) file.delete()
            Left(JsString(s"File upload '$file' failed"))
          }
        }.recover {
          case e: Throwable => Left(JsString(s"Upload error: $e"))
        }

        // Runs on success or failure and retakes the lock, freeing the name for a later upload.
        f.onComplete(_ => queue.synchronized(queue.remove(queue.indexOf(fileName))))

        f
      })
    }
  }
}
