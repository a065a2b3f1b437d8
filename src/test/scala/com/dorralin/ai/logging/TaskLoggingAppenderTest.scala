/*
 * Captures standard output while logging through the AsyncTasks logger. It expects a repeated task
 * message to print as a single dot, and a different message to print in full.
 */
package com.dorralin.ai.logging

import java.io.{ByteArrayOutputStream, PrintStream}

import com.typesafe.scalalogging.Logger
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskLoggingAppenderTest {

  @Test
  def repeatedTaskMessageIsShownAsADot(): Unit = {
    val logger = Logger("AsyncTasks")
    // nanoTime makes this message unlike any logged before, so its first print comes out in full.
    val first = s"[RUNNING] : importing ${System.nanoTime}"
    val captured = new ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(new PrintStream(captured, true))
    try {
      logger.info(first)
      logger.info(first)
      logger.info("[RUNNING] : learning")
    } finally {
      System.setOut(stdout)
    }
    // Windows line ends are turned into plain newlines before the check.
    val printed = captured.toString.replace("\r\n", "\n")
    assertTrue(printed, printed.endsWith(s"$first\n.\n[RUNNING] : learning\n"))
  }
}
