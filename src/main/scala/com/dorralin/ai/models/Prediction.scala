/*
 * Converts model predictions between JSON and Spark rows. Each Prediction holds a row id, one
 * predicted value that is a String or a number, and a sequence of labelled scores held as
 * PredictionValue. Both companions build their upickle ReadWriters by mapping to and from
 * hand-built ujson objects. UjsonConversion handles the untyped prediction and the String-or-Int
 * labels. The schema fields describe the Rows that toRow builds, with values in the same order as
 * the schema fields.
 */
package com.dorralin.ai.models

import com.dorralin.ai.utils.SchemaSupport
import org.apache.spark.sql.catalyst.expressions.GenericRow
import org.apache.spark.sql.types.{ArrayType, IntegerType, StructType}
import org.apache.spark.sql.Row

object Prediction {

  def apply(jsonStr: String): Prediction = {
    upickle.default.read[Prediction](jsonStr)
  }

  /**
   * Being implicit, this lets a ujson.Value be passed wherever a Prediction is expected.
   */
  implicit def apply(json: ujson.Value): Prediction = {
    upickle.default.read[Prediction](json)
  }

  implicit val readWrite: upickle.default.ReadWriter[Prediction] = upickle.default
    .readwriter[ujson.Value]
    .bimap[Prediction](
      toJsonValue,
      fromJsonValue
    )

  private def fromJsonValue(json: ujson.Value): Prediction =
    // Numbers in "prediction" come back as Double, so a prediction written as the Int 3 reads back
    // as 3.0.
    Prediction(
      json("rowId").num.toInt,
      UjsonConversion.toAny(json("prediction")),
      upickle.default.read[Seq[PredictionValue]](json("predictionValues"))
    )

  private def toJsonValue(prediction: Prediction): ujson.Value = {
    ujson.Obj(
      "rowId" -> ujson.Num(prediction.rowId),
      "prediction" -> UjsonConversion.fromAny(prediction.prediction),
      "predictionValues" -> ujson.read(upickle.default.write(prediction.values))
    )
  }

}

/**
 * Because schema calls values.head, building a Prediction with an empty values sequence throws.
 */
case class Prediction private[ai] (rowId: Int, prediction: Any, values: Seq[PredictionValue])
    extends SchemaSupport {

  // The element schema of "values" is taken from the first prediction value
  val schema: StructType = new StructType()
    .add("rowId", IntegerType)
    .add("prediction", extractDataType(prediction))
    .add("values", ArrayType(values.head.schema))

  def scoreFor(label: Int): Any = scoreForEither(Right(label))

  def scoreFor(label: String): Any = scoreForEither(Left(label))

  /**
   * Labels are compared with Either equality, so the String label "1" never matches the Int label
   * 1. A label with no match throws IllegalArgumentException.
   */
  private def scoreForEither(label: Either[String, Int]): Double = {
    values.find(_.label == label) match {
      case Some(v) => v.value
      case None =>
        // Unwraps the label for the message; label.right.get is only reached when the label is a
        // Right, so it cannot fail here.
        val extractedValue = label.left.getOrElse(label.right.get)
        throw new IllegalArgumentException(s"Label [$extractedValue] not found in prediction")
    }
  }

  override def toRow: Row = new GenericRow(Array(rowId, prediction, values.map(_.toRow)))
}

object PredictionValue {

  def apply(label: String, value: Double): PredictionValue = {
    PredictionValue(Left(label), value)
  }

  def apply(label: Int, value: Double): PredictionValue = {
    PredictionValue(Right(label), value)
  }

  implicit val rw: upickle.default.ReadWriter[PredictionValue] = upickle.default
    .readwriter[ujson.Value]
    .bimap[PredictionValue](
      toJsonValue,
      fromJsonValue
    )

  private def fromJsonValue(json: ujson.Value) = {
    // A numeric label is cut down by toInt, so 2.7 becomes Right(2).
    PredictionValue(UjsonConversion.toEither(json("label")), json("value").num)
  }

  private def toJsonValue(value: PredictionValue): ujson.Value = ujson.Obj(
    "label" -> UjsonConversion.fromEither(value.label),
    "value" -> UjsonConversion.fromAny(value.value)
  )
}

case class PredictionValue private[ai] (label: Either[String, Int], value: Double) extends SchemaSupport {

  /**
   * A Left yields a String and a Right yields an Int, so the type of the label column depends on
   * which side is set.
   */
  private val extractedLabel = label.left.getOrElse(label.right.get)

  val schema: StructType = new StructType()
    .add("label", extractDataType(extractedLabel))
    .add("value", extractDataType(value))

  override def toRow: Row = new GenericRow(Array(extractedLabel, value))

}

object UjsonConversion {

  def toAny(json: ujson.Value): Any = {
    json match {
      case str: ujson.Str => str.value
      case num: ujson.Num => num.value
      case _              => throw new IllegalArgumentException(s"Do not recognize value [$json]")
    }
  }

  /**
   * Only Int, Double and String are accepted; a Long or Float throws IllegalArgumentException.
   */
  def fromAny(value: Any): ujson.Value = {
    value match {
      case v: Int    => ujson.Num(v)
      case v: Double => ujson.Num(v)
      case v: String => ujson.Str(v)
      case _         => throw new IllegalArgumentException(s"Can not convert from value [$value]")
    }
  }

  def toEither(json: ujson.Value): Either[String, Int] = {
    json match {
      case str: ujson.Str => Left(str.value)
      case num: ujson.Num => Right(num.value.toInt)
      case _              => throw new IllegalArgumentException(s"Value [$json] is not allowed")
    }
  }

  def fromEither(value: Either[String, Int]): ujson.Value = {
    value match {
      case Left(v)  => ujson.Str(v)
      case Right(v) => ujson.Num(v)
    }
  }

}
