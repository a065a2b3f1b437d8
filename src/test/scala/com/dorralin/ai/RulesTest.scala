/*
 * Checks the retry helpers on Task and the URL joining in URLUtils without starting a server.
 */
package com.dorralin.ai

import org.junit.Assert._
import org.junit.Test

import scala.util.{Failure, Success, Try}

class RulesTest {

  @Test(expected = classOf[TimeoutException])
  def backoffEndsWhenNothingComesBackInTime(): Unit = {
    // The call never yields a value, so backoff must give up with TimeoutException once the
    // timeout of 50 passes.
    Task.backoff(() => None, maxWait = 5, timeout = 50)
  }

  @Test
  def backoffSurvivesFailuresUpToMaxTries(): Unit = {
    var calls = 0
    val failTwice = () => { calls += 1; if (calls < 3) Failure(new RuntimeException("busy")) else Success(calls) }
    // The call fails twice and succeeds on the third try, within maxTries 3, so the result is the
    // call count, 3.
    assertEquals(3, Task.backoffAndSurviveErrors(failTwice, maxTries = 3, maxWait = 5))

    val cause = new RuntimeException("down")
    try {
      Task.backoffAndSurviveErrors(() => Failure(cause): Try[Int], maxTries = 2, maxWait = 5)
      fail("no RetryException")
    } catch {
      // Once the tries run out, the RetryException must carry the failure's own exception as its
      // cause.
      case e: RetryException => assertSame(cause, e.getCause)
    }
  }

  @Test
  def assembleURLJoinsWithOneSlash(): Unit = {
    // The doubled slash in the base collapses to one, and a slash is added at the end.
    assertEquals("http://h/aiapi/ais/abc/", URLUtils.assembleURL("http://h/aiapi//", "ais/abc"))
    assertEquals("http://h/aiapi/ais/", URLUtils.assembleURL("http://h/aiapi", "ais/"))
  }
}
