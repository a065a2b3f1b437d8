/*
 * Posts prediction requests to the URL stored on a Deployment and sends that deployment's key in a
 * dorralin-key header. Records go as a JSON list and files as a multipart upload; both return a
 * PagedResponseIterator of Prediction. Each AIPredict overload first asks the AI client for the
 * output matching the target, then predicts against that output's source deployment.
 */
package com.dorralin.ai

import java.io.File

import com.dorralin.ai.models._
import com.typesafe.scalalogging.Logger

class PredictionClient private[ai](private val parentClient: DorraLinClient) {

  /**
   * Read while this object is being built, so DorraLinClient must create ais before this client.
   */
  val aiClient = parentClient.ais
  private val httpClient = parentClient.restClient
  private val logger = Logger(classOf[PredictionClient])

  def deploymentPredict(deployment: Deployment, data: Seq[Record.DataRecord]):  PagedResponseIterator[Prediction] = {
    logger.info("Predicting. Deployment: [{}] ", deployment.url)

    // The records are turned into a server-side list and used as the POST payload.
    val payload = Record.toServerObjList(data)

    val keyHeaders = Map("dorralin-key" -> deployment.dorralinKey)
    val json = httpClient.postWithoutEndpoint(url = deployment.url,
                                              payload = payload,
                                              additionalHeaders = keyHeaders)
    logger.debug(s"Json: ${json}")
    new PagedResponseIterator[Prediction](httpClient, json)((json: ujson.Value) => Prediction(json))
  }

  def deploymentPredict(deployment: Deployment, data: File):  PagedResponseIterator[Prediction] = {
    logger.info("Predicting. Deployment: [{}] ", deployment.url)

    // The file is uploaded under the form field named file, using its own file name.
    val payload = requests.MultiPart(
      requests.MultiItem("file", data, data.getName)
    )

    val keyHeaders = Map("dorralin-key" -> deployment.dorralinKey)
    val json = httpClient.postMultipartWithoutEndpoint(url = deployment.url,
                                                       multipart = payload,
                                                       additionalHeaders = keyHeaders)
    logger.debug(s"Json: ${json}")
    new PagedResponseIterator[Prediction](httpClient, json)((json: ujson.Value) => Prediction(json))

  }

  def AIPredict(aiId: String, target: String, data: Seq[Record.DataRecord]): PagedResponseIterator[Prediction] = {
    logger.info(s"Predicting. aiId: [$aiId] target: [$target]")

    // output.source is the Deployment that the prediction is sent to.
    val output = aiClient.getOutput(aiId, target)
    deploymentPredict(output.source, data)
  }

  def AIPredict(aiId: String, target: String, data: Record.DataRecord): PagedResponseIterator[Prediction] = {
    val output = aiClient.getOutput(aiId, target)
    // The single record is wrapped in a one-element Seq, so it goes down the same JSON-list path
    // as the batch overload.
    deploymentPredict(output.source, Seq(data))
  }

  def AIPredict(aiId: String, target: String, data: File): PagedResponseIterator[Prediction] = {
    val output = aiClient.getOutput(aiId, target)
    deploymentPredict(output.source, data)
  }

}
