/*
 * Uses the DataFrame enrichment to learn an AI from a local Spark frame and to predict that
 * frame's rows in parallel. It also learns when Spark's default filesystem is a viewfs mount
 * instead of the local one.
 */
package com.dorralin.ai.spark

import com.dorralin.ai.ServiceTest
import com.dorralin.ai.spark.DorraLinEnhancedDataFrame._
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

class DorraLinEnhancedDataFrameTest extends ServiceTest {

  @Test
  def learnsFromAFrameAndPredictsItInParallel(): Unit = {
    val spark = SparkSession.builder.master("local[2]").config("spark.ui.enabled", "false").getOrCreate()
    try {
      import spark.implicits._
      val frame = Seq(
        ("red", "small", 150, "apple"),
        ("green", "small", 150, "apple"),
        ("yellow", "long", 120, "banana"),
        ("red", "tiny", 10, "cherry")
      ).toDF("color", "size", "weight", "fruit")

      val ai = frame.createDorraLinAi("fruit")
      assertEquals("fruit", ai.getOutput("fruit").target)

      val unlabelled = frame.drop("fruit")
      val predicted = unlabelled.predictParallel(ai, "fruit")
      // The prediction is appended as one extra column named after the target.
      assertEquals(Seq("color", "size", "weight", "fruit"), predicted.columns.toSeq)
      val rows = predicted.collect().toList
      // Dropping that last column must give back the input rows, unchanged and in the same order.
      assertEquals(unlabelled.collect().toList, rows.map(row => org.apache.spark.sql.Row.fromSeq(row.toSeq.init)))
      // Each row's features match its own training row, so every prediction is expected to equal
      // the label that was dropped.
      assertEquals(List("apple", "apple", "banana", "cherry"), rows.map(_.getStruct(3).getAs[String]("prediction")))
    } finally {
      spark.stop()
    }
  }

  @Test
  def learnsFromAFrameWhenTheDefaultFilesystemIsNotTheLocalOne(): Unit = {
    val root = java.nio.file.Files.createTempDirectory("cluster").toUri
    val spark = SparkSession.builder.master("local[1]").config("spark.ui.enabled", "false")
      .config("spark.hadoop.fs.defaultFS", "viewfs://cluster/")
      .config("spark.hadoop.fs.viewfs.mounttable.cluster.linkFallback", root.toString).getOrCreate()
    try {
      import spark.implicits._
      val ai = Seq(("red", "apple"), ("yellow", "banana")).toDF("color", "fruit").createDorraLinAi("fruit")
      assertEquals("fruit", ai.getOutput("fruit").target)
    } finally {
      spark.stop()
    }
  }
}
