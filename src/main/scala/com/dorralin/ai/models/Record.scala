package com.dorralin.ai.models

/**
 * A record sent for prediction: column name to value.
 */
object Record {
  type DataRecord = Map[String, Any]

  def toServerObjList(data: Seq[DataRecord]): String = {
    val records = data.map(record => ujson.Obj.from(record.mapValues(UjsonConversion.fromAny)))
    ujson.write(ujson.Arr(records: _*))
  }
}
