/*
 * An evaluation record with a macro-derived upickle codec whose JSON keys are the field names.
 */
package com.dorralin.ai.models

import upickle.default._

case class Evaluation(summary: String, score: Double, label: String)

object Evaluation {
  implicit val rw: ReadWriter[Evaluation] = macroRW
}
