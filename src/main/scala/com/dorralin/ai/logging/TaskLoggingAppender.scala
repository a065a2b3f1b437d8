/*
 * Logback console appender that collapses runs of identical formatted messages: the first is
 * logged normally, and each repeat prints a dot instead.
 */
package com.dorralin.ai.logging

import java.io.PrintWriter

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.ConsoleAppender

class TaskLoggingAppender extends ConsoleAppender[ILoggingEvent] {

  private var lastMessage: String = _
  /**
   * Set once a dot follows the last full message, so the next distinct message starts on a fresh
   * line.
   */
  private var writingInProgress: Boolean = false

  setImmediateFlush(true)

  private def write(stringValue: String): Unit = {
    // Holds the appender's lock while sending raw text straight to the console stream, bypassing
    // the encoder.
    lock.lock()
    try {
      val outputStream = getOutputStream()
      val writer = new PrintWriter(outputStream)
      writer.print(stringValue)

      if (isImmediateFlush()) {
        writer.flush()
      }
    } finally {
      lock.unlock();
    }
  }

  // A repeated message is shown as a trailing dot instead of a new line
  override def append(e: ILoggingEvent): Unit = {
    if (lastMessage != null && e.getFormattedMessage == lastMessage) {
      writingInProgress = true
      write(".")
    } else {
      // For example, "a", "a", "a", "b" gives the line "a" plus "..", then a newline before "b".
      if (writingInProgress) {
        write("\n")
        writingInProgress = false
      }
      lastMessage = e.getFormattedMessage
      super.append(e)
    }
  }
}
