/*
 * Holds dataset metadata and builds it from JSON text or a parsed ujson value, using a upickle
 * codec derived from the fields.
 */
package com.dorralin.ai.models

case class Dataset private[ai] (id: String,
                                datasetName: String,
                                createdOn: String,
                                size: Int,
                                rowCount: Int,
                                columnCount: Int
                               ) {

}

object Dataset {
  import upickle.default.{ReadWriter => RW, macroRW}
  import ujson.Value
  import upickle.default._
  def apply(json: String): Dataset = read[Dataset](json)
  /**
   * Being implicit, this lets a ujson Value stand where a Dataset is expected; a missing or
   * mistyped field makes read throw.
   */
  implicit def apply(json: Value): Dataset = read[Dataset](json)

  // TODO: make createdOn be a standardized datetime structure
  implicit val rw: RW[Dataset] = macroRW
}
