/*
 * Holds a server-side AI's metadata and runs its operations through the implicit DorraLinClient,
 * always passing this AI's id. Calls that change the AI on the server return the AI value the
 * client gives back, and this instance is left unchanged, so callers should keep the returned
 * copy. The learn overloads first import or attach a dataset, then start a learning session on it
 * and attach that session. The companion builds instances from JSON through upickle.
 */
package com.dorralin.ai.models

import java.io.File

import com.dorralin.ai.models.Record.DataRecord
import com.dorralin.ai._

/**
 * The constructor is private to the ai package, so outside code gets instances from the
 * companion's JSON readers or from client calls.
 */
case class AI private[ai] (
    id: String,
    name: String,
    outputCount: Int,
    learningSessionCount: Int,
    datasetCount: Int,
    createdOn: String
) {
  /* Add this file as a dataset to this AI */
  def importFile(file: File)
                (implicit client: DorraLinClient): (Dataset, AI) = {
    // If the import throws, addDataset never runs, so nothing is attached to the AI.
    val dataset = client.data.importFile(file)
    val newAi = addDataset(dataset)
    (dataset, newAi)
  }

  def importUrl(url: String)
               (implicit client: DorraLinClient): (Dataset, AI) = {
    val dataset = client.data.importUrl(url)
    val newAi = addDataset(dataset)
    (dataset, newAi)
  }

  /** Add a previously created dataset to this AI */
  def addDataset(dataset: Dataset)
                (implicit client: DorraLinClient): AI = {
    client.ais.addDataset(id, dataset.id)
  }

  /**
   * Datasets are listed through the data service, filtered by this AI's id, not through the ais
   * service.
   */
  def getDatasets(implicit client: DorraLinClient): PagedResponseIterator[Dataset] = {
    client.data.list(aiId = Some(this.id))
  }

  def addLearningSession(learningSession: LearningSession, outputName: Option[String] = None)
                        (implicit client: DorraLinClient): AI = {
    client.ais.addLearningSession(id, learningSession.id, outputName)
  }

  def getLearningSessions(implicit client: DorraLinClient): PagedResponseIterator[LearningSession] = {
    client.ais.getLearningSessions(id)
  }

  def addOutput(learningSessionId: String, outputName: Option[String] = None)
               (implicit client: DorraLinClient): (Output, AI) = {
    // Returns the client's tuple unchanged, so both the new Output and the updated AI come from
    // the server.
    client.ais.addOutput(id, learningSessionId, outputName)
  }

  def getOutputs(implicit client: DorraLinClient): PagedResponseIterator[Output] = {
    client.ais.getOutputs(id)
  }

  def getOutput(targetName: String)(implicit client: DorraLinClient): Output = {
    client.ais.getOutput(this.id, targetName)
  }

  def learn(target: String, dataset: Dataset)
           (implicit client: DorraLinClient): (LearningSession, AI) = {
    // The dataset is attached before learning starts, and the returned AI is handed on so the
    // final result reflects both steps.
    val newAi = addDataset(dataset)
    learnFromAddedDataset(target, dataset, newAi)
  }

  def learn(target: String, file: File)
           (implicit client: DorraLinClient): (LearningSession, AI) = {
    val (dataset, newAi) = importFile(file)
    learnFromAddedDataset(target, dataset, newAi)
  }

  def learn(target: String, url: String)
           (implicit client: DorraLinClient): (LearningSession, AI) = {
    val (dataset, newAi) = importUrl(url)
    learnFromAddedDataset(target, dataset, newAi)
  }

  private def learnFromAddedDataset(target: String, dataset: Dataset, newAI: AI)
                                   (implicit client: DorraLinClient): (LearningSession, AI) = {
    val ls = client.learning.learn(target, dataset.id)
    // The output is named after the target, so learning target "price" creates an output named
    // "price".
    val updatedAI = newAI.addLearningSession(ls, outputName = Some(target))
    (ls, updatedAI)
  }

  /**
   * These overloads differ only in the form of the input: one record, a sequence of records or a
   * file.
   */
  def predict(target: String, data: DataRecord)
             (implicit client: DorraLinClient): PagedResponseIterator[Prediction] = {
    client.predictions.AIPredict(this.id, target, data)
  }

  def predict(target: String, data: Seq[DataRecord])
             (implicit client: DorraLinClient): PagedResponseIterator[Prediction] = {
    client.predictions.AIPredict(this.id, target, data)
  }

  def predict(target: String, data: File)
             (implicit client: DorraLinClient): PagedResponseIterator[Prediction] = {
    client.predictions.AIPredict(this.id, target, data)
  }

  // Alias for predict
  def infer(target: String, data: DataRecord)
           (implicit client: DorraLinClient): PagedResponseIterator[Prediction] = predict(target, data)

  // Alias for predict
  def infer(target: String, data: Seq[DataRecord])
           (implicit client: DorraLinClient): PagedResponseIterator[Prediction] = predict(target, data)

  // Alias for predict
  def infer(target: String, data: File)
           (implicit client: DorraLinClient): PagedResponseIterator[Prediction] = predict(target, data)
}

object AI {
  import ujson.Value
  import upickle.default._

  def apply(jsonString: String): AI = {
    read[AI](jsonString)
  }

  /**
   * Being implicit, this lets a ujson Value be used wherever an AI is expected.
   */
  implicit def apply(json: Value): AI = {
    read[AI](json)
  }

  /**
   * Derived from the case class fields, so JSON keys must match names such as outputCount exactly.
   */
  implicit val rw: ReadWriter[AI] = macroRW
}
