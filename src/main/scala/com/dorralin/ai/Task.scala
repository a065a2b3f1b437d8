package com.dorralin.ai

import java.net.URL

import com.dorralin.ai.models.Status
import com.typesafe.scalalogging.Logger

import scala.util.{Failure, Random, Success, Try}

case class TimeoutException(message: String) extends Exception(message)

case class RetryException(message: String, cause: Throwable)
  extends Exception(message, cause)

class TaskException(val message: String) extends Exception(message)

case class TaskAbortedException(override val message: String)
  extends TaskException(message)

case class TaskErrorException(override val message: String)
  extends TaskException(message)

class Task[T](val taskURL: URL, private val creator: String => T, private val restClient: RestClient) {

  val taskLogger = Logger("AsyncTasks")

  /**
   * Timeout is in ms; the default is 30 minutes.
   */
  def getResult(timeout: Int = 1800000): T = {
    def poller: Option[T] = {

      val status = getCurrentStatus
      status.status match {
        case Status.COMPLETED =>
          // A COMPLETED status must carry a result URL, or get throws.
          val json = restClient.getWithoutEndpoint(status.resultURL.get.url)
          Some(creator(json))
        // ERROR and ABORTED throw out of backoff, which catches nothing, so polling stops at once.
        case Status.ERROR => throw TaskErrorException("Task error. " + status.message)
        case Status.ABORTED => throw TaskAbortedException("Task aborted. " + status.message)
        case _ =>
          log(status)
          None
      }

    }
    Task.backoff(poller _, timeout = timeout)
  }

  def isComplete: Boolean = {
    // Each call makes a fresh status request.
    getCurrentStatus.isComplete
  }

  def isSuccess: Boolean = {
    getCurrentStatus.status == Status.COMPLETED
  }

  private def log(status: Status): Unit = taskLogger.info(s"[${status.status}] : ${status.message}")

  private def getCurrentStatus: Status = {
    val statusJson = restClient.getWithoutEndpoint(taskURL)
    Status(statusJson)
  }

}

/**
  * Object for Task specific operations.
  *
  * Tasks are the internal objects in the client and not ones that users should interact with directly.  We run
  * tasks so the user doesn't have to. The exceptions are the getResult and isComplete methods. getResult will
  * block and wait for the result. isComplete will check whether the task is complete and return True or False.
  *
  */
object Task {

  //Creator is a function that takes a String and returns T.
  def apply[T](taskURL: URL, creator: (String => T), restClient: RestClient): Task[T] =
    new Task[T](taskURL, creator, restClient)

  /**
    * Pull the result url from json response
    *
    * @param jsonResponse from the status link given in the initial request.
    */
  def extractResultUrl(jsonResponse: String): URL = extractFromLinks(jsonResponse, "result")

  /**
    * Pull the status url from json response
    *
    * @param jsonResponse from the status link given in the initial request.
    */
  def extractStatusUrl(jsonResponse: String): URL = extractFromLinks(jsonResponse, "status")

  private def extractFromLinks(jsonResponse: String, targetLink: String) = {
    // Throws if "links" or the target key is missing or not a string.
    val urlString = ujson.read(jsonResponse)("links").obj(targetLink).str
    new URL(urlString)
  }

  /**
    * Attempt a function/method call, expecting a result. Back off and retry while no result is returned,
    * increasing wait time on each attempt until timeout reached.
    *
    * @param f             function object that represents the call to be made
    * @param maxWait       maximum time to wait, in ms, in between calls
    * @param timeout       number of ms to wait before giving up.
    * @param backoffFactor how much to slow down between attempts
    */
  def backoff[T](f: () => Option[T],
                 maxWait: Int = 5000,
                 timeout: Int = 60000,
                 backoffFactor: Double = 1): T = {
    val startTime = currentTime
    val maxTime = startTime + timeout

    var numberOfTries = 0

    var result: Option[T] = None
    // f always runs at least once, and the deadline is checked only after an empty result. A run
    // can outlast timeout by one call plus one sleep.
    while (result.isEmpty) {
      numberOfTries += 1
      f() match {
        case Some(x) => result = Some(x)
        case None =>
          timeoutCheck(startTime, maxTime) match {
            case Some(elapsedTime) => throw TimeoutException(timeoutMessage(timeout, elapsedTime))
            case None => doSleep(numberOfTries, maxWait, backoffFactor)
          }
      }
    }
    result.get
  }

  /**
    * Attempt a function/method call, expecting a successful response/result. Back off and retry on exception,
    * increasing wait time on each attempt until max attempts reached.
    *
    * @param f             function object that represents the call to be made
    * @param maxTries      maximum number of attempts
    * @param maxWait       maximum time to wait, in ms, in between calls
    * @param timeout       number of ms to wait before giving up.
    * @param backoffFactor how much to slow down between attempts
    */
  def backoffAndSurviveErrors[T](
                                  f: () => Try[T],
                                  maxTries: Int = Int.MaxValue,
                                  maxWait: Int = 5000,
                                  timeout: Int = 60000,
                                  backoffFactor: Double = 1
                                ): T = {
    val startTime = currentTime
    val maxTime = startTime + timeout

    var tries: Int = 0
    // This failure only makes the loop run at least once; if maxTries is below 1, it is thrown
    // wrapped in RetryException.
    var response: Try[T] = Failure(new IllegalArgumentException("retries cannot be less than 1"))
    
    while (response.isFailure && tries < maxTries) {
      tries += 1
      f() match {
        case Success(result) =>
          response = Success(result)
        case Failure(exception) =>
          // A failure past the deadline becomes a TimeoutException instead of a RetryException.
          timeoutCheck(startTime, maxTime) match {
            case Some(elapsedTime) => throw TimeoutException(timeoutMessage(timeout, elapsedTime))
            case None =>
              doSleep(tries, maxWait, backoffFactor)
              response = Failure(exception)
          }

      }
    }

    response match {
      case Success(resp) => resp
      case Failure(exception) =>
        throw RetryException(s"Exception after $maxTries attempts", exception)
    }
  }

  private def currentTime: Long = System.currentTimeMillis()

  private def sleep(time: Long) = Thread.sleep(time)

  private def timeoutMessage(timeout: Int, elapsedTime: Double) =
    s"Task timed out after [$elapsedTime] seconds. Timeout was [${timeout / 1000.0}] seconds"

  private def timeoutCheck(startTime: Long, maxTime: Long): Option[Double] = {
    val now = currentTime
    if (now > maxTime) {
      // Elapsed time in seconds, e.g. 61234 ms gives 61.234.
      Some((now - startTime) / 1e3)
    } else {
      None
    }
  }

  private def doSleep(numberOfTries: Int, maxWait: Int, backoffFactor: Double): Unit = {
    // The bound must be positive or Random.nextInt throws, so backoffFactor must be above zero.
    // With factor 1, try 1 draws from [0, 2000) ms and try 3 from [0, 8000); toInt clamps large
    // products to Int.MaxValue.
    val expBackoff = Random.nextInt((backoffFactor * math.pow(2, numberOfTries) * 1000).toInt)
    // Caps the sleep, so with the default 5000 every try from the third on sleeps at most 5 s.
    val sleepTime = math.min(maxWait, expBackoff)
    sleep(sleepTime)
  }

}
