package com.dorralin.ai.models

import upickle.default._

/**
 * State of a remote task. The result link appears in the document's links once it is COMPLETED.
 */
case class Status private[ai] (status: String, message: String, resultURL: Option[Result]) {
  def isComplete: Boolean = Seq(Status.COMPLETED, Status.ERROR, Status.ABORTED).contains(status)
}

object Status {
  val COMPLETED = "COMPLETED"
  val ERROR = "ERROR"
  val ABORTED = "ABORTED"

  def apply(json: String): Status = apply(ujson.read(json))

  implicit def apply(json: ujson.Value): Status = {
    val resultURL = json.obj.get("links").filter(_.obj.contains("result")).map(read[Result](_))
    Status(json("status").str, json("message").str, resultURL)
  }
}
