package com.dorralin.ai

import java.io.File

import com.typesafe.scalalogging.Logger
import upickle.default.write
import requests.{MultiItem, MultiPart, RequestBlob}
import models.Dataset

/**
 * Takes the REST client directly, unlike AIClient, which takes the parent client.
 */
class DataClient private[ai] (private val httpClient: RestClient) {

  private val logger = Logger(classOf[DataClient])

  /** Iterate over all Datasets.
    * @param aiId To filter by associated AI.
    * @param offset Number of first dataset to retrieve.
    * @param limit Total number of datasets to retrieve.
    * @return datasets
    */
  def list(aiId: Option[String] = None, offset: Int = 0, limit: Int = 50):
  PagedResponseIterator[Dataset] = {
    // The aiId filter is sent only when given. Paging parameters are always sent as strings.
    val params = aiId match {
      case Some(id) => Map("aiId" -> id, "offset" -> offset.toString, "limit" -> limit.toString)
      case None => Map("offset" -> offset.toString, "limit" -> limit.toString)
    }
    val json = httpClient.get(s"datasets/", params)
    new PagedResponseIterator[Dataset](httpClient, json)(Dataset.apply)
  }

  /** Retrieve information about the Dataset.
    * @param datasetId ID of the dataset to retrieve
    * @return Dataset
    */
  def get(datasetId: String): Dataset = {
    val response = httpClient.get(s"datasets/$datasetId")
    Dataset(response)
  }

  /** Remove dataset.
    * @param datasetId ID of the dataset
    */
  def delete(datasetId: String): Unit = {
    httpClient.delete(s"datasets/$datasetId")
  }

  /** Import local file as a dataset.
    * @param file to import.
    * @return An imported dataset.
    */
  def importFile(file: File): Dataset = startImportFile(file).getResult()

  /** Start importing a dataset from file and return reference to async task.
    * @param file containing the dataset.
    * @return reference to the importing asynchronous task
    */
  def startImportFile(file: File): Task[Dataset] = {
    logger.info(s"Starting task to import File: [$file]")
    // The part is named "file" and carries only the file's name, not its path.
    val data = MultiPart(
      MultiItem("file", RequestBlob.SizedBlob.FileRequestBlob(file), file.getName)
    )
    val resultJson = httpClient.postMultipart("datasets/fileImports", data)
    logger.debug(s"Status: $resultJson")
    // The import runs asynchronously. The returned task polls this URL and builds the Dataset with
    // Dataset.apply when the import finishes.
    val result = Task.extractResultUrl(resultJson)
    Task[Dataset](result, Dataset.apply(_), httpClient)
  }

  /** Import a dataset from URL and wait for the result.
    * @param url URL pointing to the dataset.
    * @return imported dataset.
    */
  def importUrl(url: String): Dataset = {
    logger.info(s"Importing URL: [$url]")
    // This blocks until the import task yields a result.
    startImportURL(url).getResult()
  }

  /** Start importing a dataset from URL and return reference to async task.
    * @param url URL pointing to the dataset.
    * @return reference to the importing asynchronous task
    */
  def startImportURL(url: String): Task[Dataset] = {
    logger.info(s"Starting task to import URL: [$url]")
    val params = Map("url" -> url)
    // Only the URL string is sent. The file behind it is never read by this client.
    val resultJson = httpClient.post(s"datasets/urlImports", write(params))
    logger.debug(s"Status: $resultJson")
    val result = Task.extractResultUrl(resultJson)
    Task[Dataset](result, Dataset.apply(_), httpClient)
  }
}
