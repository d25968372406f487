/*
 * Connects Play JSON to Akka HTTP: bodies declared as application/json are decoded and read into
 * any type with a Reads, and any type with a Writes is sent as application/json text.
 */
package com.github.belrotor.akka_http

import akka.http.scaladsl.marshalling.{Marshaller, ToEntityMarshaller}
import akka.http.scaladsl.model.{ContentTypeRange, MediaTypes}
import akka.http.scaladsl.unmarshalling.{FromEntityUnmarshaller, Unmarshaller}
import play.api.libs.json.{JsError, JsValue, Json, Reads, Writes}

trait PlayJsonSupport {
  /**
    * HTTP entity => `A`
    */
  implicit def playJsonUnmarshaller[A](
      implicit
      reads: Reads[A]
  ): FromEntityUnmarshaller[A] =
    Unmarshaller.byteStringUnmarshaller
      .forContentTypes(ContentTypeRange(MediaTypes.`application/json`))
      .mapWithCharset { (data, charset) =>

        def read(json: JsValue): A =
          // A body that parses as JSON but fails Reads validation raises IllegalArgumentException
          // whose message is the JsError rendered as JSON.
          reads.reads(json).recoverTotal { e =>
              throw new IllegalArgumentException(JsError.toJson(e).toString())
          }

        // Bytes are decoded using the charset of the request entity before parsing.
        read(Json.parse(data.decodeString(charset.nioCharset.name)))

      }

  /**
    * `A` => HTTP entity
    */
  implicit def playJsonMarshaller[A](
      implicit
      writes: Writes[A],
      printer: JsValue => String = Json.prettyPrint
  ): ToEntityMarshaller[A] =
    // The value is turned into a JsValue by writes, then printed; printing is pretty by default
    // unless another printer is in implicit scope.
    Marshaller.StringMarshaller.wrap(MediaTypes.`application/json`)(printer)
      .compose(writes.writes)

}

object PlayJsonSupport extends PlayJsonSupport
