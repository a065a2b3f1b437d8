/*
 * Declares a trait for values that carry a Spark schema and row form, and maps String, Double and
 * Int values to Spark types.
 */
package com.dorralin.ai.utils

import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{ DataType, DoubleType, IntegerType, StringType, StructType }

trait SchemaSupport {
  val schema: StructType
  def toRow: Row

  def extractDataType(a: Any): DataType = {
    a match {
      case _: String => StringType
      case _: Double => DoubleType
      case _: Int => IntegerType
      // Other types, such as Long or Float, throw here.
      case _ => throw new IllegalArgumentException(s"Value [$a] is of unsupported type [${a.getClass}]")
    }
  }
}
