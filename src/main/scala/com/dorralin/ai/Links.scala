/*
 * Holds optional previous and next references, either of which may be absent.
 */
package com.dorralin.ai

private case class Links(previous: Option[String],
                         next: Option[String])
