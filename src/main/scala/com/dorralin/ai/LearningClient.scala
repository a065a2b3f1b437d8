/*
 * Wraps the learning-session requests of the RestClient borrowed from the parent client. list
 * returns a PagedResponseIterator built from the first response. startLearn and
 * startTaskToWaitForLearningComplete each build a Task from a URL pulled out of a server response.
 * learn and waitForLearningComplete return that Task's getResult instead of the Task itself. The
 * remaining getters fetch one session or one of its sub-resources and parse it with a model
 * factory.
 */
package com.dorralin.ai

import com.dorralin.ai.models.{Deployment, Evaluation, Feature, LearningSession}
import upickle.default._
import com.typesafe.scalalogging.Logger

class LearningClient private[ai](private val parentClient: DorraLinClient) {

  private val httpClient = parentClient.restClient
  private val logger = Logger(classOf[LearningClient])

  def list(aiId: Option[String] = None,
           offset: Int = 0,
           limit: Int = 50): PagedResponseIterator[LearningSession] = {
    logger.debug("Getting learning sessions. AI id: [{}]", aiId)

    // aiId goes into the query only when it is given, while offset and limit are always sent as
    // strings; with the defaults and no aiId the map is offset=0, limit=50.
    val params = aiId match {
      case Some(id) => Map("aiId" -> id, "offset" -> offset.toString, "limit" -> limit.toString)
      case None => Map("offset" -> offset.toString, "limit" -> limit.toString)
    }
    val json = httpClient.get("learningSessions/"  , params)
    logger.trace(s"Sessions: $json")

    // httpClient is passed to the iterator together with the first response, and the function
    // turns each JSON element into a LearningSession.
    new PagedResponseIterator[LearningSession](httpClient, json)((jsonValue: ujson.Value) => LearningSession(jsonValue))
  }

  def delete(learningSessionId: String): Unit = {
    logger.debug(s"Deleting learning session. Learning session id: [${learningSessionId}]")

    httpClient.delete(s"learningSessions/${learningSessionId}"  )
  }

  def learn(target: String, datasetId: String): LearningSession = {
    logger.info("Learning target: [{}] dataset id: [{}]", target, datasetId)

    startLearn(target, datasetId).getResult()
  }

  def startLearn(target: String, datasetId: String): Task[LearningSession] = {
    logger.info("Starting learning target: [{}] dataset id: [{}]", target, datasetId)

    val params = Map("target" ->  target, "datasetId" -> datasetId)

    // The body is the parameter map serialized by upickle's write, a JSON object with target and
    // datasetId keys.
    val postResult = httpClient.post("learningSessions" , write(params))
    logger.debug(postResult)

    // Get the result URL from the response
    val startUrl = Task.extractResultUrl(postResult)
    // The Task is told how to parse its result string into a LearningSession.
    Task[LearningSession](startUrl, (jsonString: String) => LearningSession(jsonString), httpClient)
  }

  def waitForLearningComplete(learningSessionId: String): LearningSession = {
    startTaskToWaitForLearningComplete(learningSessionId).getResult()
  }

  def startTaskToWaitForLearningComplete(learningSessionId: String): Task[LearningSession] = {
    logger.debug(s"Retrieving learning session. Learning session id: [${learningSessionId}]")

    // This reads the existing session and takes its status URL, not a result URL as startLearn
    // does, so the Task follows a session that already exists instead of creating one.
    val learningSessionJson = httpClient.get(s"learningSessions/${learningSessionId}"  )

    val currentStatusUrl = Task.extractStatusUrl(jsonResponse = learningSessionJson)
    Task[LearningSession](currentStatusUrl, (jsonString: String) => LearningSession(jsonString), httpClient)
  }

  def get(learningSessionId: String): LearningSession = {
    logger.debug(s"Retrieving learning session. Learning session id: [${learningSessionId}]")

    val json = httpClient.get(s"learningSessions/${learningSessionId}"  )
    LearningSession(json)
  }

  def getDeployment(learningSessionId: String): Deployment = {
    logger.debug(s"Retrieving learning session deployment. Learning session id: [${learningSessionId}]")

    val json = httpClient.get(s"learningSessions/${learningSessionId}/deployment"  )
    Deployment.fromServerObj(json)
  }

  def getFeatures(learningSessionId: String): Seq[Feature]  = {

    logger.debug(s"Retrieving learning session features. Learning session id: [${learningSessionId}]")

    val json = httpClient.get(s"learningSessions/${learningSessionId}/features"  )
    Feature.fromServerObjList(json)
  }

  def getEvaluation(learningSessionId: String): Evaluation = {
    logger.debug("Retrieving learning session evaluation. Learning Session Id: [{}]", learningSessionId)

    // No separate evaluation path is requested; the evaluation comes out of the same full-session
    // JSON that get parses.
    val json = httpClient.get(s"learningSessions/${learningSessionId}"  )

    LearningSession(json).evaluation
  }

}
