package com.dorralin.ai.spark

import java.io.File
import java.nio.file.Files

import com.dorralin.ai.models.{ AI, Prediction }
import com.dorralin.ai.DorraLinClient
import com.typesafe.scalalogging.Logger
import org.apache.spark.sql.catalyst.encoders.RowEncoder
import org.apache.hadoop.fs.{ FileSystem, Path }
import org.apache.spark.sql.{ DataFrame, Row }

object DorraLinEnhancedDataFrame {
  implicit def toEnhancedDataFrame(df: DataFrame): DorraLinEnhancedDataFrame = new DorraLinEnhancedDataFrame(df)

  private def predFunction(aiId: String, target: String, cols: Seq[String])(implicit client: DorraLinClient): Row => Prediction = {
    row: Row =>
      {
        // Values pair with column names by position, giving a name-to-value map.
        val data: Map[String, Any] = row.toSeq.zip(cols).map(_.swap).toMap
        client.predictions.AIPredict(aiId, target, data).next()
      }
  }

  private def groupPredFunction(aiId: String, target: String, cols: Seq[String])(implicit client: DorraLinClient): Seq[Row] => Seq[Prediction] = {
    rows: Seq[Row] =>
      {
        val data = rows.map {
          row =>
            {
              row.toSeq.zip(cols).map(_.swap).toMap
            }
        }
        client.predictions.AIPredict(aiId, target, data).toList
      }
  }

  private def dumpTrainingDataToCsv(dfTrain: DataFrame, filenameWithoutExtension: String = "trainingData"): String = {
    val csvFileName = filenameWithoutExtension + ".csv"
    val dfCoalesced = dfTrain.coalesce(1) //Single partition so that a single part file is written
    val fs = FileSystem.get(dfCoalesced.sparkSession.sparkContext.hadoopConfiguration)

    fs.delete(new Path(filenameWithoutExtension), true) //Delete directory if already exists
    dfCoalesced.write.option("header", "true").csv(filenameWithoutExtension)

    // Index 0 is the only part file because coalesce(1) leaves one partition.
    val file = fs.globStatus(new Path(filenameWithoutExtension + "/part*"))(0).getPath.getName
    fs.delete(new Path(csvFileName), false) //Delete the CSV file if it already exists
    fs.rename(new Path(filenameWithoutExtension + File.separator + file), new Path(csvFileName))
    fs.delete(new Path(filenameWithoutExtension), true) //Delete the Spark output directory
    fs.delete(new Path("." + csvFileName + ".crc"), false) //Delete hidden crc file

    csvFileName
  }

  private def deleteCsvFile(df: DataFrame, filepath: String): Unit = {
    val fs = FileSystem.get(df.sparkSession.sparkContext.hadoopConfiguration)
    fs.delete(new Path(filepath), false) //Delete the dumped CSV file
  }
}

class DorraLinEnhancedDataFrame(val df: DataFrame) {

  def createDorraLinAi(target: String)(implicit dr: DorraLinClient): AI = {
    val logger = Logger[DorraLinEnhancedDataFrame]

    val ai = dr.ais.create(target)
    val aiId = ai.id
    logger.info(s"Created a DorraLin AI $aiId")

    val csvFileName = DorraLinEnhancedDataFrame.dumpTrainingDataToCsv(df)
    // The CSV is on the default filesystem, which may be distributed, so a local copy is imported.
    val localCsv = new File(Files.createTempDirectory("dorralin").toFile, csvFileName)
    FileSystem.get(df.sparkSession.sparkContext.hadoopConfiguration)
      .copyToLocalFile(false, new Path(csvFileName), new Path(localCsv.toURI), true)
    val dataset = dr.data.importFile(localCsv)
    // The CSV and its local copy are removed once imported, before training.
    DorraLinEnhancedDataFrame.deleteCsvFile(df, csvFileName)
    localCsv.delete()
    localCsv.getParentFile.delete()
    ai.learn(target, dataset)
    ai
  }

  def predictParallel(ai: AI, target: String)(implicit dr: DorraLinClient): DataFrame = predictParallel(ai.id, target)

  def predictParallel(aiId: String, target: String)(implicit dr: DorraLinClient): DataFrame = {
    val cols = df.columns
    val dorralinKey = dr.dorralinKey
    val endpoint = dr.restClient.endpoint

    // Predicts the first row on the driver just to learn the prediction schema; an empty DataFrame
    // makes head throw before any partition runs.
    val singlePrediction = DorraLinEnhancedDataFrame.predFunction(aiId, target, cols).apply(df.head)
    // The prediction struct is appended last under the target name, matching how output rows are
    // built below.
    val newSchema = df.schema.add(target, singlePrediction.schema)
    val encoder = RowEncoder(newSchema)

    df.mapPartitions {
      it: Iterator[Row] => {
        // Each partition builds its own client from the key and endpoint, so the closure captures
        // only those two strings.
        implicit val client: DorraLinClient = DorraLinClient(dorralinKey, endpoint)
        val predF = DorraLinEnhancedDataFrame.groupPredFunction(aiId, target, cols)(client)

        val logger = Logger[DorraLinEnhancedDataFrame]
        logger.info("Starting predict loop")
        for {
          // Each API call sends up to 1000 rows; a partition's last group may be smaller.
          rowGroup <- it.grouped(1000)
          predictions = predF(rowGroup)
          // Rows and predictions are paired by position; if fewer predictions return, zip drops
          // the unmatched rows.
          rowPrediction <- rowGroup.zip(predictions)
        } yield {
          Row.fromSeq(rowPrediction._1.toSeq :+ rowPrediction._2.toRow)
        }
      }
    }(encoder)
  }
}
