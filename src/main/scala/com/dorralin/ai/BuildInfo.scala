/*
 * Holds fixed build metadata, and toString joins name, version, Scala and sbt versions into one
 * line.
 */
package com.dorralin.ai

case object BuildInfo {
  val name = "aiapi"
  val version = "1.0.15"
  val scalaVersion = "2.12.8"
  val sbtVersion = "1.3.2"
  override val toString: String = {
    "name: %s, version: %s, scalaVersion: %s, sbtVersion: %s" format (
      name, version, scalaVersion, sbtVersion
    )
  }
}
