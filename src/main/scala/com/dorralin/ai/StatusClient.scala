/*
 * Lists statuses by fetching "status/" through the shared RestClient, then wrapping the reply in a
 * PagedResponseIterator that builds each item with Status.apply.
 */
package com.dorralin.ai

import com.dorralin.ai.models.Status
import com.typesafe.scalalogging.Logger

class StatusClient private[ai](private val httpClient: RestClient) {

  private val logger: Logger = Logger(classOf[StatusClient])

  def list: PagedResponseIterator[Status] = {
    logger.debug("Listing statuses")
    val json = httpClient.get("status/")
    new PagedResponseIterator[Status](httpClient, json)(Status.apply)
  }
}
