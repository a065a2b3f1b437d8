/*
 * Runs AI create, get, list, delete and dataset-gathering calls against the local server that
 * ServiceTest starts fresh for each test, so every list holds only what the test itself made.
 */
package com.dorralin.ai

import org.junit.Assert._
import org.junit.Test

class AIClientTest extends ServiceTest {

  @Test
  def createsGetsListsAndDeletesAIs(): Unit = {
    val first = client.ais.create("first")
    val second = client.createAI("second")
    assertEquals(("first", 0, 0, 0), (first.name, first.datasetCount, first.learningSessionCount, first.outputCount))
    assertEquals(second, client.ais.get(second.id))
    // The expected list assumes the AIs come back in the order they were created.
    assertEquals(List("first", "second"), client.ais.list().map(_.name).toList)

    client.ais.delete(first.id)
    // httpStatus yields the status of the HTTPException the call throws, or 0 when it returns, so
    // the deleted AI must answer 404.
    assertEquals(404, httpStatus(client.ais.get(first.id)))
    assertEquals(List(second.id), client.ais.list().map(_.id).toList)
  }

  @Test
  def theOtherVersionsClientCreatesAIsToo(): Unit = {
    val ai = Client(client.dorralinKey, client.restClient.endpoint).ais.create("other")
    assertEquals(ai, client.ais.get(ai.id))
  }

  @Test
  def gathersDatasets(): Unit = {
    val ai = client.createAI("gatherer")
    val dataset = client.data.importFile(csvFile())
    assertEquals(1, client.ais.addDataset(ai.id, dataset.id).datasetCount)

    val (fromFile, afterFile) = ai.importFile(csvFile())
    // Five is the number of data rows in fruitCsv, and the dataset count of 2 includes the one
    // added through addDataset above.
    assertEquals((5, 2), (fromFile.rowCount, afterFile.datasetCount))
    val (fromUrl, afterUrl) = ai.importUrl(csvFile().toURI.toString)
    assertEquals((5, 3), (fromUrl.rowCount, afterUrl.datasetCount))
    assertEquals(Set(dataset.id, fromFile.id, fromUrl.id), ai.getDatasets.map(_.id).toSet)
  }
}
