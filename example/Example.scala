package example

import java.io.File

import com.dorralin.ai.DorraLinClient
import com.dorralin.ai.models.Record.DataRecord

import scala.io.Source

/**
 * Creates an AI, learns a target from a CSV file and predicts the file's first two rows.
 * Arguments: endpoint, key, CSV file, target column.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val Array(endpoint, key, csvPath, target) = args
    implicit val client: DorraLinClient = DorraLinClient(key, endpoint)
    val file = new File(csvPath)

    val (session, ai) = client.createAI("example").learn(target, file)
    println(s"AI: $ai")
    println(s"Evaluation: ${session.evaluation}")

    val source = Source.fromFile(file)
    val lines = try source.getLines().toList finally source.close()
    val columns = lines.head.split(",")
    val records: Seq[DataRecord] = lines.slice(1, 3).map(line => columns.zip(line.split(",")).toMap - target)
    for ((record, prediction) <- records.zip(ai.predict(target, records).toList)) {
      val scores = prediction.values.map(v => s"${v.label.fold(identity, _.toString)}: ${v.value}")
      println(s"$record -> ${prediction.prediction} (${scores.mkString(", ")})")
    }
  }
}
