/*
 * Holds a deployment as four strings and converts it to and from JSON through a custom upickle
 * codec. The codec maps the case class to a ujson Value and back. fromServerObj parses a raw JSON
 * string using that implicit codec.
 */
package com.dorralin.ai.models

import ujson.{Obj, Str, Value}
import upickle.default._

import scala.collection.mutable

case class Deployment(deploymentId: String, url: String, dorralinKey: String, modelType: String)

object Deployment {

  /**
   * Resolves the implicit readWrite below, so the input must use the "dorralin-key" spelling.
   */
  def fromServerObj(json: String): Deployment = {
    read[Deployment](json)
  }

  /**
   * Hand-written rather than macroRW so dorralinKey uses the hyphenated "dorralin-key" JSON
   * name.
   */
  implicit val readWrite: ReadWriter[Deployment] = readwriter[Value].bimap[Deployment](
    toJsonValue,
    fromJsonValue
  )

  /**
   * LinkedHashMap keeps the JSON keys in this insertion order when written.
   */
  private def toJsonValue(deployment: Deployment): Value = {
    Obj(
      mutable.LinkedHashMap[String, Value](
        "deploymentId" -> Str(deployment.deploymentId),
        "url" -> Str(deployment.url),
        "dorralin-key" -> Str(deployment.dorralinKey),
        "modelType" -> Str(deployment.modelType)
      )
    )
  }

  /**
   * A missing field or a non-string value makes this throw rather than fall back to a default.
   */
  private def fromJsonValue(json: Value): Deployment = {
    Deployment(
      deploymentId = json("deploymentId").str,
      url = json("url").str,
      dorralinKey = json("dorralin-key").str,
      modelType = json("modelType").str
    )
  }

}
