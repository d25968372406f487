package com.github.belrotor.json_extra

import play.api.libs.json.{JsNull, JsObject, JsString, JsValue, Json}

/**
 * Turns a list of objects into CSV lines: a header of every key in first-seen order, then one line
 * an object.
 */
class JsonCsvConverter(objects: List[JsObject]) {

  private val columns = objects.flatMap(_.fields.map(_._1)).distinct

  private def cell(value: Option[JsValue]): String = {
    val text = value match {
      case None | Some(JsNull) => ""
      case Some(JsString(s)) => s
      case Some(other) => Json.stringify(other)
    }
    if (text.exists(",\"\r\n".contains(_))) "\"" + text.replace("\"", "\"\"") + "\"" else text
  }

  def getCsvLines: List[String] =
    (columns.map(c => cell(Some(JsString(c)))) :: objects.map(o => columns.map(c => cell(o.value.get(c))))).map(_.mkString(","))
}
