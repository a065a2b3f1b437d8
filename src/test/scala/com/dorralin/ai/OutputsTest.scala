/*
 * Checks how an AI gains learning sessions and outputs: by learning from a dataset, a file and a
 * URL, by adding a session under a chosen name, and by adding an output from a session id, with
 * the counts and features that result.
 */
package com.dorralin.ai

import org.junit.Assert._
import org.junit.Test

class OutputsTest extends ServiceTest {

  @Test
  def learnsFromADatasetAFileAndAUrl(): Unit = {
    val ai = client.createAI("learner")
    val (fromDataset, afterDataset) = ai.learn("fruit", client.data.importFile(csvFile()))
    val (fromFile, _) = ai.learn("shape", csvFile())
    val (fromUrl, afterUrl) = ai.learn("size", csvFile().toURI.toString)
    // Learning from an existing dataset still counts it for the AI, so each count is 1 after the
    // first call, and 3 after the file and URL calls each import one more.
    assertEquals((1, 1, 1), (afterDataset.datasetCount, afterDataset.learningSessionCount, afterDataset.outputCount))
    assertEquals((3, 3, 3), (afterUrl.datasetCount, afterUrl.learningSessionCount, afterUrl.outputCount))
    assertEquals(Set(fromDataset.id, fromFile.id, fromUrl.id), ai.getLearningSessions.map(_.id).toSet)
    assertEquals(Set("fruit", "shape", "size"), ai.getOutputs.map(_.name).toSet)
    assertEquals(fromFile.evaluation, ai.getOutput("shape").evaluation)
  }

  @Test
  def addsSessionsAndOutputsUnderTheirNames(): Unit = {
    val dataset = client.data.importFile(csvFile())
    val session = client.learning.learn("fruit", dataset.id)
    val ai = client.createAI("outputs")

    // The test relies on a name with a space and a slash surviving the round trip through
    // getOutput.
    val named = ai.addLearningSession(session, Some("kind of/fruit"))
    assertEquals((1, 1), (named.learningSessionCount, named.outputCount))
    val output = ai.getOutput("kind of/fruit")
    assertEquals(("kind of/fruit", "fruit", Some(ai.id)), (output.name, output.target, output.aiId))
    assertEquals(client.learning.getDeployment(session.id), output.source)

    // Without a name, the output is named after the session's target, shape.
    val (added, afterAdd) = client.ais.addOutput(ai.id, client.learning.learn("shape", dataset.id).id)
    assertEquals(("shape", 2), (added.name, afterAdd.outputCount))
    assertEquals(2, client.ais.getLearningSessions(ai.id).size)

    val features = client.ais.getOutputFeatures(ai.id, "kind of/fruit").map(_.name)
    assertEquals(Seq("color", "size", "shape", "weight"), features)
    val listed = ai.getOutputs.find(_.name == "shape").get
    // For the shape output, shape drops out of the features, and fruit, the other session's
    // target, appears as a plain feature.
    assertEquals(Seq("color", "size", "weight", "fruit"), listed.getFeatures.map(_.name))
  }
}
