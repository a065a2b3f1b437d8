/*
 * Package-private case class wrapping a sequence of Feature values.
 */
package com.dorralin.ai.models

private case class FeatureList(features: Seq[Feature])
