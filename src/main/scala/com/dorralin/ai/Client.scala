package com.dorralin.ai

/** DorraLin AI API client giving access to the service-specific sub-clients.
  *
  * @param  dorralinKey API key used for requests
  * @param  restClient   REST client shared by the sub-clients
  */
class Client private[ai](val dorralinKey: String,
                         val restClient: RestClient) {

  private val version = BuildInfo.version

  /* Clients */
  val data = new DataClient(restClient)
  /**
   * These take a DorraLinClient as their parent, so they come from one over the same key and REST
   * client.
   */
  private val parent = new DorraLinClient(dorralinKey, restClient)
  val learning = parent.learning
  val ais = parent.ais
  val predictions = parent.predictions
  val statuses = new StatusClient(restClient)

  override def toString: String = {
    s"Version $version with $restClient"
  }

}

object Client {

  private val defaultEndpoint = "https://developers.dorralin.com/aiapi"

  /** Create a new DorraLin AIAPI Client
    *
    * @param key      Your Dorralin key
    * @param endpoint URL of the DorraLin AI API endpoint
    * @return A DorraLin AIAPI Client
    */
  def apply(key: String,
            endpoint: String = Client.defaultEndpoint): Client = {
    // The key goes to the REST client and is also kept on Client.
    val restClient = RestClient(key, endpoint)
    new Client(key, restClient)
  }

}
