package com.dorralin.ai.models

/**
 * DorraLin dataset's feature specification.
 * @param name name of the feature
 * @param featureType type of the feature
 */
case class Feature private[ai] (name: String, featureType: String)

object Feature {

  def fromServerObjList(json: String) : Seq[Feature] = {
    // Expects a JSON object with a "features" array; a missing key or non-array value throws.
    upickle.default.read[Seq[Feature]](ujson.read(json)("features").arr)
  }

  implicit val readWrite: upickle.default.ReadWriter[Feature] = {
    val deserializeFun = (json: ujson.Value) => {
      Feature(
        json("name").str,
        json("type").str
      )
    }
    // The server key "type" maps to featureType in both directions.
    upickle.default.readwriter[ujson.Value].bimap[Feature](toJsonObj, deserializeFun)
  }

  private def toJsonObj(feature: Feature): ujson.Obj = {
    ujson.Obj(
      "name" -> feature.name,
      "type" -> feature.featureType
    )
  }
}
