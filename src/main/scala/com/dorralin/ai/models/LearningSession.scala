package com.dorralin.ai.models

import java.io.File

import com.dorralin.ai.DorraLinClient

import com.dorralin.ai.models.Record.DataRecord
import com.dorralin.ai.PagedResponseIterator

/**
 * Class that represents DorraLin's Learning Session.
 * @param id learning session id
 * @param name string name
 * @param target target column
 * @param datasetId dataset id
 * @param createdOn timestamp
 * @param modelCount a number of generated models
 * @param evaluation evaluation of the learning session
 */
case class LearningSession private[ai] (
    id: String,
    name: String,
    target: String,
    datasetId: String,
    createdOn: String,
    modelCount: Int,
    evaluation: Evaluation
) {

  /**
   * Returns an updated instance of the Learning Session.
   *
   * @return updated instance of the LearningSession.
   */
  def getUpdate(implicit client: DorraLinClient): LearningSession = client.learning.get(id)

  /**
   * Returns collection of the feature definitions.
   *
   * @return collection of the feature definitions
   */
  def getFeatures(implicit client: DorraLinClient): Seq[Feature] = client.learning.getFeatures(id)

  /**
   * Sends a collection of records via Prediction Api and returns the result.
   *
   * @param data collection of DataRecord
   * @return iterator of Prediction collection
   */
  def predict(data: Seq[DataRecord])(implicit client: DorraLinClient): PagedResponseIterator[Prediction]  = {
    // The deployment is looked up on every call rather than cached, so each prediction uses the
    // session's current deployment.
    val deployment = client.learning.getDeployment(id)
    client.predictions.deploymentPredict(deployment, data)
  }

  /**
   * Sends a file via Prediction Api and returns the result.
   *
   * @param data instance of File
   * @return iterator of Prediction collection
   */
  def predict(data: File)(implicit client: DorraLinClient): PagedResponseIterator[Prediction]  = {
    // Same per-call deployment lookup as the record-based overload.
    val deployment = client.learning.getDeployment(id)
    client.predictions.deploymentPredict(deployment, data)
  }

}

object LearningSession {

  def apply(jsonString: String): LearningSession = {
    upickle.default.read[LearningSession](jsonString)
  }

  /**
   * Being implicit, this converts any ujson.Value in scope to a LearningSession wherever one is
   * expected; malformed input throws at that point.
   */
  implicit def apply(jsonValue: ujson.Value): LearningSession = {
    upickle.default.read[LearningSession](jsonValue)
  }

  implicit val rw: upickle.default.ReadWriter[LearningSession] =
    upickle.default.readwriter[ujson.Value].bimap[LearningSession](toJsonValue, fromJsonValue)

  /**
   * Keys must match those read in fromJsonValue; createdOn is stored as "created".
   */
  private def toJsonValue(ls: LearningSession): ujson.Value = {
    ujson.Obj(
      "id" -> ls.id,
      "name" -> ls.name,
      "target" -> ls.target,
      "datasetId" -> ls.datasetId,
      "created" -> ls.createdOn,
      "modelCount" -> ls.modelCount,
      "evaluation" -> ujson.Value(upickle.default.write(ls.evaluation))
    )
  }

  private def fromJsonValue(json: ujson.Value): LearningSession = {
    val evaluation = upickle.default.read[Evaluation](json("evaluation"))
    // modelCount is read as a JSON number (a Double), so toInt drops any fraction; a missing or
    // mistyped key throws.
    LearningSession(
      json("id").str,
      json("name").str,
      json("target").str,
      json("datasetId").str,
      json("created").str,
      json("modelCount").num.toInt,
      evaluation
    )
  }
}
