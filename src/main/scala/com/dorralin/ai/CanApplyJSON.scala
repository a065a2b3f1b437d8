/*
 * Trait for instances that build an A from a parsed ujson.Value.
 */
package com.dorralin.ai

trait CanApplyJSON[A] {
  def apply(jsonObj: ujson.Value): A
}
