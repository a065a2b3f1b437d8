/*
 * Parses a server JSON string into a LearningSessionStatus whose url comes from links.status; the
 * implicit ReadWriter only reads, and writing throws.
 */
package com.dorralin.ai.models

import java.net.URL
import upickle.default._

case class LearningSessionStatus private[ai](url: Option[URL])

object LearningSessionStatus {

  def fromServerObj(json: String): LearningSessionStatus =
    upickle.default.read[LearningSessionStatus](json)

  private implicit val readWrite: ReadWriter[LearningSessionStatus] =
    upickle.default.readwriter[ujson.Value].bimap[LearningSessionStatus](
      _ => throw new UnsupportedOperationException,
      fromJsonValue
    )

  private def fromJsonValue(json: ujson.Value): LearningSessionStatus = {
    val url =
      // Checking both keys turns a missing links or status into None, but a non-string status
      // still throws.
      if (json.obj.contains("links") && json("links").obj.contains("status"))
        Some(new URL(json("links").obj("status").str))
      else
        None

    LearningSessionStatus(url)
  }
}
