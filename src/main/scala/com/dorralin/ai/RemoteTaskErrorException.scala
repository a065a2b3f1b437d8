/*
 * Case class carrying a message, catchable as the general RemoteTaskFailedException.
 */
package com.dorralin.ai

case class RemoteTaskErrorException(override val message: String) extends RemoteTaskFailedException(message)
