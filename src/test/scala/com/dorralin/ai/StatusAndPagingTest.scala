/*
 * Checks the status list of the tasks a test started, and walking a paged AI list through its next
 * and previous links.
 */
package com.dorralin.ai

import org.junit.Assert._
import org.junit.Test

class StatusAndPagingTest extends ServiceTest {

  @Test
  def listsTheStartedTasks(): Unit = {
    val dataset = client.data.importFile(csvFile())
    client.learning.learn("fruit", dataset.id)
    val statuses = client.statuses.list.toList
    // Two tasks ran, the import and the learning, and both completed. The first status links to
    // the imported dataset.
    assertEquals(List("COMPLETED", "COMPLETED"), statuses.map(_.status))
    assertEquals(List(s"/aiapi/datasets/${dataset.id}/"), statuses.take(1).map(_.resultURL.get.url.getPath))
  }

  @Test
  def walksPagesThroughTheirLinks(): Unit = {
    val names = List("one", "two", "three")
    names.foreach(client.createAI)
    // Iterating a list fetched with limit 1 is expected to yield all three names across the pages.
    assertEquals(names, client.ais.list(limit = 1).map(_.name).toList)

    val first = client.ais.list(limit = 1)
    // size counts all three AIs even though the page holds one.
    assertEquals(3, first.size)
    assertEquals(None, first.getPreviousPage)
    val second = first.getNextPage.get
    assertEquals(List("two"), second.getCurrentPageList.map(_.name))
    assertEquals(List("one"), second.getPreviousPage.get.getCurrentPageList.map(_.name))
    // The third page has no next link.
    assertEquals(None, second.getNextPage.get.getNextPage)
  }
}
