/*
 * Builds the top-level client: apply creates one RestClient from the key and endpoint, and the
 * class passes that RestClient to each sub-client, either directly or through itself as
 * parentClient.
 */
package com.dorralin.ai

import com.dorralin.ai.models.AI

object DorraLinClient {
  private val defaultEndpoint = "https://developers.dorralin.com/aiapi"

  def apply(key: String, endpoint: String = defaultEndpoint): DorraLinClient = {
    val restClient = RestClient(key, endpoint)

    new DorraLinClient(key, restClient)
  }

}

class DorraLinClient private[ai](val dorralinKey: String, val restClient: RestClient) {

  private val version = BuildInfo.version
  val data = new DataClient(httpClient = restClient)
  val learning = new LearningClient(parentClient = this)
  /**
   * Keep this above predictions, because PredictionClient reads parentClient.ais while it is being
   * constructed.
   */
  val ais = new AIClient(parentClient = this)
  val predictions = new PredictionClient(parentClient = this)
  val statuses = new StatusClient(httpClient = restClient)

  def createAI(aiName: String): AI = {
    ais.create(aiName)
  }

  override def toString(): String = {
    s"Version $version with $restClient"
  }
}
