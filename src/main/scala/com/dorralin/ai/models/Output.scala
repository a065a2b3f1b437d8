/*
 * Decodes output records from JSON with upickle and can tag each with an AI id, which getFeatures
 * needs to query the client.
 */
package com.dorralin.ai.models

import com.dorralin.ai.DorraLinClient
import upickle.default._

case class Output private[ai] (
    name: String,
    target: String,
    createdOn: String,
    evaluation: Evaluation,
    source: Deployment,
    aiId: Option[String] = None
) {
  def addAiId(aiId: String): Output = Output(name, target, createdOn, evaluation, source, Some(aiId))
  /**
   * Throws NoSuchElementException when aiId is None, so addAiId must come first.
   */
  def getFeatures(implicit client: DorraLinClient): Seq[Feature] = client.ais.getOutputFeatures(aiId.get, name)
}

object Output {
  implicit val rw: ReadWriter[Output] = macroRW

  def apply(jsonStr: String): Output = read[Output](jsonStr)
  def apply(json: ujson.Value): Output = read[Output](json)

  /**
   * Builds a decoder that tags every parsed output with the given id.
   */
  def iteratorConstructor(aiid: String): ujson.Value => Output = { json: ujson.Value => Output(json).addAiId(aiid) }
}
