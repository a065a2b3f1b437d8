/*
 * Imports the fruit CSV by file and by URL, then checks the dataset fields, listing by AI,
 * deletion and the failure of an import with no data row.
 */
package com.dorralin.ai

import org.junit.Assert._
import org.junit.Test

class DataClientTest extends ServiceTest {

  @Test
  def importsGetsListsAndDeletesDatasets(): Unit = {
    val file = csvFile()
    val dataset = client.data.importFile(file)
    // size is the file's byte length, and both counts are 5, from the five data rows and the five
    // header columns.
    assertEquals((file.getName, file.length.toInt, 5, 5), (dataset.datasetName, dataset.size, dataset.rowCount, dataset.columnCount))
    assertEquals(5, client.data.startImportFile(file).getResult().rowCount)
    val fromUrl = client.data.importUrl(file.toURI.toString)
    assertEquals((file.getName, 5), (fromUrl.datasetName, fromUrl.rowCount))

    assertEquals(dataset, client.data.get(dataset.id))
    val ai = client.createAI("datasets").addDataset(dataset)
    assertEquals(List(dataset.id), client.data.list(aiId = Some(ai.id)).map(_.id).toList)
    // importFile, startImportFile and importUrl each made one dataset.
    assertEquals(3, client.data.list().size)

    client.data.delete(dataset.id)
    assertEquals(404, httpStatus(client.data.get(dataset.id)))
  }

  @Test(expected = classOf[TaskErrorException])
  def importWithoutDataLineEndsInTaskError(): Unit = {
    // A header line alone gives no data row.
    client.data.importFile(csvFile("color,fruit\n"))
  }
}
