/*
 * Wraps a URL as a result and maps it to and from a JSON object like {"result": "<url>"} through a
 * upickle ReadWriter.
 */
package com.dorralin.ai.models

import java.net.URL

import upickle.default._

import scala.collection.mutable.LinkedHashMap

case class Result private[ai] (url: URL)

object Result {
  implicit val readWrite: ReadWriter[Result] =
    upickle.default.readwriter[ujson.Value].bimap[Result](
      toJsonValue,
      fromJsonValue
    )

  private def toJsonValue(result: Result): ujson.Value =
    ujson.Obj(LinkedHashMap[String, ujson.Value]("result" -> ujson.Str(result.url.toString)))

  /**
   * Throws if "result" is missing, isn't a string, or isn't a valid URL.
   */
  private def fromJsonValue(json: ujson.Value): Result =
    new Result(new URL(json("result").str))
}
