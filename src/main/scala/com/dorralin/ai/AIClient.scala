package com.dorralin.ai

import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import com.typesafe.scalalogging.Logger
import upickle.default.write
import models.Record.DataRecord
import models.{AI, Feature, LearningSession, Output}

/**
 * Shares the parent's REST client, so every call here uses the same connection settings as the
 * parent client.
 */
class AIClient private[ai] (val parentClient: DorraLinClient) {

  private val httpClient = parentClient.restClient
  private val logger = Logger(classOf[AIClient])

  /** Add new dataset to the AI.
    * @param aiId ID of the AI
    * @param datasetId ID of the dataset
    * @return modified AI
    */
  def addDataset(aiId: String, datasetId: String): AI = {
    logger.debug(s"Adding dataset to AI. AI id: [$aiId]" +
      s"Dataset: $datasetId")
    val params = Map("datasetId" -> datasetId)
    // The POST response is discarded. The AI is then fetched again, so the caller gets its state
    // after the dataset was added, at the cost of a second request.
    httpClient.post(s"ais/$aiId/datasets/", write(params))
    get(aiId)
  }

  /** Add learning session to the AI.
    * @param aiId ID of the AI
    * @param learningSessionId ID of the learning session to add
    * @param outputName name of the output to use for the learning session
    * @return modified AI
    */
  def addLearningSession(
      aiId: String,
      learningSessionId: String,
      outputName: Option[String] = None): AI = {
    logger.debug(s"Adding learning session to AI. AI: [$aiId] Session: [$learningSessionId]" +
      s" Output: [$outputName]")
    // When no output name is given, the key is left out of the body instead of being sent empty.
    val params = outputName match {
      case Some(name) => Map("learningSessionId" -> learningSessionId,
                             "outputName" -> name)
      case None => Map("learningSessionId" -> learningSessionId)
    }
    httpClient.post(s"ais/$aiId/learningSessions/", write(params))
    get(aiId)
  }

  /** Create new supervised output.
    * @param aiId ID of the AI
    * @param learningSessionId ID of the learning session to use
    * @param outputName name of the output to use for the learning session
    * @return new output and modified AI
    */
  def addOutput(
      aiId: String,
      learningSessionId: String,
      outputName: Option[String] = None): (Output, AI) = {
    val learningSessionValue: (String, String) = ("learningSessionId" -> learningSessionId)
    val payload = outputName match {
      case Some(name) => Map(learningSessionValue, "outputName" -> name)
      case None => Map(learningSessionValue)
    }
    // The PUT response is only a status document. The new output is read from the result URL
    // inside it.
    val resultJson = httpClient.put(s"ais/$aiId/outputs/", write(payload))
    // The extracted result URL is already complete, so it is fetched without prefixing the client
    // endpoint.
    val outputJson = httpClient.getWithoutEndpoint(Task.extractResultUrl(resultJson))
    // The AI is re-read after the output is fetched, so the returned AI reflects the new output.
    val updatedAI = get(aiId)
    val output = Output(outputJson)
    (output, updatedAI)
  }

  /** Create new empty AI.
    * @param aiName to assign to the new AI
    * @return created AI
    */
  def create(aiName: String): AI = {
    logger.debug(s"Creating AI. AI name: [$aiName]")
    val params = Map("name" -> aiName)
    val resultJson = httpClient.post("ais/", write(params))
    // Creation returns a status document, not the AI. A second GET on the extracted URL is needed
    // to build the AI.
    val createdAIURL = Task.extractResultUrl(resultJson)
    logger.debug(s"new AI: $createdAIURL")
    val json = httpClient.getWithoutEndpoint(createdAIURL)
    logger.debug(s"new AI JSON: $json")
    AI(json)
  }

  /** Delete the AI.
    * @param aiId ID of the AI
    */
  def delete(aiId: String): Unit = {
    logger.debug(s"Deleting AI. AI id: [$aiId]")
    httpClient.delete(s"ais/$aiId")
  }

  /** Iterate over all AIs.
    * @param offset number of first AI to retrieve
    * @param limit total number of AIs to retrieve
    * @return AIs
    */
  def list(offset: Int = 0, limit: Int = 50):
  PagedResponseIterator[AI] = {
    logger.debug("Listing AIs")
    // Only the first page is requested here. The iterator fetches later pages with the same
    // client.
    val params = Map("offset" -> offset.toString, "limit" -> limit.toString)
    val json = httpClient.get(s"ais/", params)
    new PagedResponseIterator[AI](httpClient, json)(AI.apply)
  }

  /** Retrieve information about the AI.
    * @param aiId ID of the AI
    * @return AI information
    */
  def get(aiId: String): AI = {
    logger.debug(s"Getting AI. AI id: [$aiId]")
    val json = httpClient.get(s"ais/$aiId")
    AI(json)
  }

  /** Iterate over all Learning Sessions within the AI.
    * @param aiId ID of the AI
    * @return learning sessions
    */
  def getLearningSessions(aiId: String):
  PagedResponseIterator[LearningSession] = {
    parentClient.learning.list(aiId = Some(aiId))
  }

  /** Iterate over all outputs.
    * @param aiId ID of the AI
    * @return outputs
    */
  def getOutputs(aiId: String):
  PagedResponseIterator[Output] = {
    logger.debug(s"Getting outputs. AI id: [$aiId]")
    val json = httpClient.get(s"ais/$aiId/outputs")
    logger.debug(s"OUTPUT: $json")
    // Each output gets this AI id attached, as getOutput does with addAiId, so outputs from either
    // path carry it.
    new PagedResponseIterator[Output](httpClient, json)(Output.iteratorConstructor(aiId))
  }

  /** Retrieve information about the output.
    * @param aiId ID of the AI
    * @param outputTarget name of the output
                                    e.g. `"target-column"`
    * @return output information
    */
  def getOutput(aiId: String, outputTarget: String): Output = {
    logger.debug(s"Getting output. AI id: [$aiId] output target: [$outputTarget]")
    // The target is a path segment, so it is form-encoded. For example, "target column" becomes
    // "target+column" and "a/b" becomes "a%2Fb".
    val target = URLEncoder.encode(outputTarget, StandardCharsets.UTF_8.toString)
    val json = httpClient.get(s"ais/$aiId/outputs/$target")
    Output(json).addAiId(aiId)
  }

  /** Retrieve output features.
    * @param aiId ID of the AI
    * @param outputTarget name of the output,
                                    e.g. `"target-column"`
    * @return output features
    */
  def getOutputFeatures(aiId: String, outputTarget: String): Seq[Feature] = {
    logger.debug(s"Getting output features. AI id: [$aiId] output target: [$outputTarget]")
    val target = URLEncoder.encode(outputTarget, StandardCharsets.UTF_8.toString)
    val json = httpClient.get(s"ais/$aiId/outputs/$target/features")
    Feature.fromServerObjList(json)
  }

  /**
   * All predict overloads only delegate to the predictions client. The argument type picks the
   * single-record, multi-record or file variant.
   */
  def predict(aiId: String, target: String, data: DataRecord): PagedResponseIterator[models.Prediction] = {
    parentClient.predictions.AIPredict(aiId, target, data)
  }

  def predict(aiId: String, target: String, data: Seq[DataRecord]): PagedResponseIterator[models.Prediction] = {
    parentClient.predictions.AIPredict(aiId, target, data)
  }

  def predict(aiId: String, target: String, data: File): PagedResponseIterator[models.Prediction] = {
    parentClient.predictions.AIPredict(aiId, target, data)
  }

  /**
   * The infer overloads are aliases of predict with identical arguments and results.
   */
  def infer(aiId: String, target: String, data: DataRecord): PagedResponseIterator[models.Prediction] =
    predict(aiId, target, data)

  def infer(aiId: String, target: String, data: Seq[DataRecord]): PagedResponseIterator[models.Prediction] =
    predict(aiId, target, data)

  def infer(aiId: String, target: String, data: File): PagedResponseIterator[models.Prediction] =
    predict(aiId, target, data)

}
