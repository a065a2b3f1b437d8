/*
 * Predicts with learned models, both through an AI's named output and through a session's
 * deployment, with single records, several records or a CSV file. It checks row ids, labels and
 * per-label scores, then the refusal of an unknown label and of a wrong deployment key.
 */
package com.dorralin.ai

import org.junit.Assert._
import org.junit.Test

class PredictionTest extends ServiceTest {

  /**
   * twin matches both the banana row and the plantain row of fruitCsv on every feature.
   */
  private val twin = Map[String, Any]("color" -> "yellow", "size" -> "long", "shape" -> "curved", "weight" -> 120)
  // "150" in the file and 150.0 here are the same number
  private val green = Map[String, Any]("color" -> "green", "weight" -> 150.0)

  @Test
  def predictsThroughTheAIsOutput(): Unit = {
    val (_, ai) = client.createAI("predictor").learn("fruit", csvFile())

    val single = ai.predict("fruit", twin).toList
    // A single record yields one prediction, with row id 0.
    assertEquals(List(0), single.map(_.rowId))
    // two training rows share every feature: each votes for its own label
    assertEquals("banana", single.head.prediction)
    // 0.5 is plantain's half of that split vote, and banana is expected to win the tie.
    assertEquals(0.5, single.head.scoreFor("plantain").asInstanceOf[Double], 1e-9)

    val several = ai.predict("fruit", Seq(twin, green)).toList
    assertEquals(List(0, 1), several.map(_.rowId))
    assertEquals(List("banana", "apple"), several.map(_.prediction))
    // green matches only the green apple row on both of its features, so apple takes the whole
    // score.
    assertEquals(1.0, several(1).scoreFor("apple").asInstanceOf[Double], 1e-9)

    val fromFile = ai.predict("fruit", csvFile("color,weight\nred,10\ngreen,150\n")).toList
    // red with weight 10 is nearest the cherry row, and green with weight 150 the green apple row.
    assertEquals(List("cherry", "apple"), fromFile.map(_.prediction))

    assertEquals(List("apple"), client.ais.predict(ai.id, "fruit", green).map(_.prediction).toList)
    assertEquals(List("banana", "apple"), client.ais.infer(ai.id, "fruit", Seq(twin, green)).map(_.prediction).toList)
    assertEquals(List("apple"), ai.infer("fruit", green).map(_.prediction).toList)
  }

  @Test
  def predictsThroughTheSessionsDeployment(): Unit = {
    val session = client.learning.learn("weight", client.data.importFile(csvFile()).id)
    // every weight is an integer, so labels come back as numbers
    val byRecords = session.predict(Seq(Map("size" -> "tiny"), Map("shape" -> "curved", "color" -> "yellow"))).toList
    // Size tiny matches only the cherry row with weight 10, while curved and yellow match the two
    // rows with weight 120, which agree.
    assertEquals(List[Any](10.0, 120.0), byRecords.map(_.prediction))
    // The label is passed as the number 120, because the labels come back as numbers.
    assertEquals(1.0, byRecords(1).scoreFor(120).asInstanceOf[Double], 1e-9)

    // small and red together match only the red apple row, which has weight 150.
    assertEquals(List[Any](150.0), session.predict(csvFile("size,color\nsmall,red\n")).map(_.prediction).toList)
    val deployment = client.learning.getDeployment(session.id)
    assertEquals(List[Any](10.0), client.predictions.deploymentPredict(deployment, Seq(Map("color" -> "red", "size" -> "tiny"))).map(_.prediction).toList)
  }

  @Test
  def refusesAMissingLabelAndAWrongKey(): Unit = {
    val session = client.learning.learn("fruit", client.data.importFile(csvFile()).id)
    val prediction = session.predict(Seq(twin)).next()
    try {
      // No training row voting for twin has the label cherry.
      prediction.scoreFor("cherry")
      fail("a label that is not there has no score")
    } catch {
      case _: IllegalArgumentException =>
    }
    val wrongKey = client.learning.getDeployment(session.id).copy(dorralinKey = "wrong")
    // A copy of the deployment with a changed key must be refused with 403.
    assertEquals(403, httpStatus(client.predictions.deploymentPredict(wrongKey, Seq(twin))))
  }
}
