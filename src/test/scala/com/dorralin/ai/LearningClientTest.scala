/*
 * Learns the fruit and shape targets from the imported fruit CSV and checks the session with its
 * evaluation, task handling, listing by AI, deployment, features and deletion, then the error for
 * a target that is no column.
 */
package com.dorralin.ai

import org.junit.Assert._
import org.junit.Test

class LearningClientTest extends ServiceTest {

  @Test
  def learnsFromADataset(): Unit = {
    val dataset = client.data.importFile(csvFile())
    val session = client.learning.learn("fruit", dataset.id)
    assertEquals(("fruit", dataset.id, 1), (session.target, session.datasetId, session.modelCount))
    // four of the five training rows are predicted right; "apple" is the most frequent label
    assertEquals(0.8, session.evaluation.score, 1e-9)
    assertEquals("apple", session.evaluation.label)
    assertTrue(session.evaluation.summary.contains("5 rows"))
    assertEquals(session.evaluation, client.learning.getEvaluation(session.id))

    val task = client.learning.startLearn("shape", dataset.id)
    // The test expects the task from startLearn to be complete and successful as soon as it is
    // returned, before getResult is called.
    assertTrue(task.isComplete && task.isSuccess)
    assertEquals("shape", task.getResult().target)
    assertEquals(session, client.learning.waitForLearningComplete(session.id))
    assertEquals(session, session.getUpdate)
    assertEquals(session, client.learning.get(session.id))

    val ai = client.createAI("learner").addLearningSession(session)
    assertEquals(List(session.id), client.learning.list(aiId = Some(ai.id)).map(_.id).toList)
    // Two sessions exist, fruit from learn and shape from startLearn.
    assertEquals(2, client.learning.list().size)

    val deployment = client.learning.getDeployment(session.id)
    assertTrue(deployment.url.startsWith("http://127.0.0.1") && deployment.dorralinKey.nonEmpty)
    val features = client.learning.getFeatures(session.id).map(f => f.name -> f.featureType)
    // The features leave out the target fruit and keep the file's column order, and weight is the
    // only column that holds nothing but numbers.
    assertEquals(Seq("color" -> "categorical", "size" -> "categorical", "shape" -> "categorical", "weight" -> "numeric"), features)

    client.learning.delete(session.id)
    assertEquals(404, httpStatus(client.learning.get(session.id)))
  }

  @Test(expected = classOf[TaskErrorException])
  def targetThatIsNoColumnEndsInTaskError(): Unit = {
    // taste is not a column of fruitCsv, so learning from it must end in TaskErrorException.
    client.learning.learn("taste", client.data.importFile(csvFile()).id)
  }
}
