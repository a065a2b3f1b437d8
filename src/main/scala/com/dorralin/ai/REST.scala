/*
 * Wraps a requests Session in a small REST client that joins a base endpoint and a route into a
 * URL, sends DELETE, GET, POST or PUT, and maps each response status either to the body text or to
 * an HTTPException, with timeouts turned into HTTPTimeoutException. GET calls go through
 * Task.backoffAndSurviveErrors: the per-attempt function returns Failure for 413, 429, 503 and
 * timeouts, and throws for any other non-200 status. POST and PUT share putPostRaw, which makes
 * one attempt wrapped in Try and then checks the status. The companion factory builds the session
 * with bearer auth, user-agent, accept and a JSON content-type as defaults.
 */
package com.dorralin.ai

import com.typesafe.scalalogging.Logger
import requests.{Session, TimeoutException}

import scala.util.{Failure, Success, Try}

/**
 * Passes no message to Exception; getMessage builds it from url, status and the response body each
 * time it is called.
 */
case class HTTPException(url: String, status: Int, message: String) extends Exception {
  override def getMessage: String = {
    s"Error connecting to [$url]. HTTP status: [$status] message: [$message]"
  }
}

case class HTTPTimeoutException(message: String) extends Exception(message)

/**
 * Adds the URL to the timeout text, so callers can use HTTPTimeoutException(url, msg) as well as
 * the one-argument case-class constructor.
 */
object HTTPTimeoutException {
  def apply(url: String, message: String) = {
    new HTTPTimeoutException(s"Timeout connecting to [$url] message: [$message]")
  }
}

object Verbs extends Enumeration {
  type Verbs = Value
  val POST, PUT = Value
}

/**
 * Timeouts are in milliseconds and are passed on GET, POST and PUT requests; DELETE requests pass
 * no timeout arguments.
 */
class RestClient(
  val session: Session,
  val endpoint: String,
  val connectTimeout: Int = 7000,
  val readTimeout: Int = 60000
) {

  import Verbs._

  val logger = Logger(classOf[RestClient])

  def delete(route: String): Unit = {
    deleteRaw(URLUtils.assembleURL(endpoint, route))
  }

  def deleteWithoutEndpoint(route: String): Unit = {
    deleteRaw(route)
  }

  /**
   * Only 204 counts as success; any other status, including 200, throws HTTPException with the
   * response body.
   */
  private def deleteRaw(url: String): Unit = {
    logger.debug(s"DELETE url: $url")

    try {
      val response = session.delete(url)
      val statusCode = response.statusCode
      val statusMessage = response.statusMessage
      logger.debug(s"Result code: $statusCode message: $statusMessage")

      statusCode match {
        // success
        case 204 => ()
        case _ => {
          throw HTTPException(url, statusCode, response.text())
        }
      }
    } catch {
      case ex: TimeoutException => throw HTTPTimeoutException(url, ex.getMessage)
    }
  }

  def get(route: String, params: Map[String, String] = Map()): String = {
    getRaw(
      URLUtils.assembleURL(endpoint, route),
      params
    )
  }

  def getWithoutEndpoint(url: java.net.URL): String = {
    getRaw(url.toExternalForm)
  }

  def getWithoutEndpoint(url: String, params: Map[String, String]): String = {
    getRaw(url, params)
  }

  private def getRaw(url: String, params: Map[String, String] = Map()) = {

    def getFn(urlWithParams: String): Try[String] = {
      try {
        logger.debug(s"GET url: $urlWithParams")
        val response = session.get(
          urlWithParams,
          readTimeout = readTimeout,
          connectTimeout = connectTimeout
        )
        val statusCode = response.statusCode
        val statusMessage = response.statusMessage
        logger.debug(s"Result code: $statusCode message: $statusMessage")
        logger.trace(s"${response.text()}")

        // Status codes sort the attempt three ways: 200 yields the body, 413/429/503 return
        // Failure so the backoff helper receives a failed result, and anything else is thrown.
        statusCode match {
          // success
          case 200 => Success(response.text())
          // retryable: too large, too many requests, unavailable
          case 413 => Failure(HTTPException(url, statusCode, response.text()))
          case 429 => Failure(HTTPException(url, statusCode, response.text()))
          case 503 => Failure(HTTPException(url, statusCode, response.text()))
          // fatal
          case _ => throw HTTPException(url, statusCode, response.text())
        }
      } catch {
        // A timeout becomes a Failure, treated the same way as the retryable status codes.
        case ex: TimeoutException => Failure(HTTPTimeoutException(url, ex.getMessage))
      }
    }

    // With an empty map the URL is used unchanged, so the URL overload of getWithoutEndpoint keeps
    // any query string already in the URL.
    val urlWithParams = if (params.nonEmpty) {
      s"$url?${requests.Util.urlEncode(params)}"
    } else {
      url
    }

    // With the default readTimeout of 60000, maxWait is 30000 and timeout is 60000.
    Task.backoffAndSurviveErrors(
      () => getFn(urlWithParams),
      maxTries = 5,
      maxWait = readTimeout / 2,
      timeout = readTimeout,
      backoffFactor = 0.1
    )
  }

  def post(route: String, payload: String, additionalHeaders: Map[String, String] = Map()): String = {
    val url = URLUtils.assembleURL(endpoint, route)
    logger.debug(s"Post url: $url data: $payload")
    putPostRaw(url, Left(payload), additionalHeaders, POST)
  }

  def postWithoutEndpoint(url: String, payload: String, additionalHeaders: Map[String, String] = Map()): String = {
    logger.debug(s"Post url: $url data: $payload")
    putPostRaw(url, Left(payload), additionalHeaders, POST)
  }

  def postMultipart(route: String, multipart: requests.MultiPart, additionalHeaders: Map[String, String] = Map()): String = {
    val url = URLUtils.assembleURL(endpoint, route)
    logger.debug(s"POST url: $url data is multipart")
    putPostRaw(url, Right(multipart), additionalHeaders, POST)
  }

  def postMultipartWithoutEndpoint(url: String, multipart: requests.MultiPart, additionalHeaders: Map[String, String] = Map()): String = {
    logger.debug(s"POST url: $url data is multipart")
    putPostRaw(url, Right(multipart), additionalHeaders, POST)
  }

  def put(route: String, payload: String): String = {
    val url = URLUtils.assembleURL(endpoint, route)
    logger.debug(s"Put url: $url data: $payload")
    putPostRaw(url, Left(payload), Map(), PUT)
  }

  private def putPostRaw(
    url: String,
    payload: Either[String, requests.MultiPart],
    additionalHeaders: Map[String, String] = Map(),
    verb: Verbs
  ) = {

    // Map addition is applied left to right, so the payload's content-type replaces the session
    // default, and additionalHeaders override both.
    val headers = session.headers + getContentType(payload) ++ additionalHeaders
    // Verbs defines only POST and PUT, so this match covers every value.
    val requestMethod = verb match {
      case POST => session.post
      case PUT => session.put
    }
    val maybeResponse = attemptPutPost(url, payload, headers, requestMethod)

    maybeResponse match {
      case Success(response) => {
        val statusCode = response.statusCode
        logger.debug(s"Result code: $statusCode message: ${response.statusMessage}")
        statusCode match {
          // success
          case 200 => response.text()
          case 201 => response.text()
          case 202 => response.text()
          case _   => throw HTTPException(url, statusCode, response.text())
        }
      }
      // Try captures exceptions from the request; a TimeoutException is rewrapped with the URL and
      // anything else is rethrown as is.
      case Failure(e) => e match {
        case timeout: TimeoutException => throw HTTPTimeoutException(url, timeout.getMessage)
        case _ => throw e
      }
    }
  }

  private def attemptPutPost(
    url: String,
    payload: Either[String, requests.MultiPart],
    headers: Map[String, String],
    requestMethod: requests.Requester
  ): Try[requests.Response] = {
    Try {
      payload match {
        case Left(json) =>
          requestMethod(
            url,
            headers = headers,
            data = json,
            readTimeout = readTimeout,
            connectTimeout = connectTimeout
          )
        case Right(multiPart) =>
          requestMethod(
            url,
            headers = headers,
            data = multiPart,
            readTimeout = readTimeout,
            connectTimeout = connectTimeout
          )
      }

    }
  }

  /**
   * A multipart body needs its boundary in the header so the server can split the parts; a string
   * payload is always labelled JSON.
   */
  private def getContentType(payload: Either[String, requests.MultiPart]): (String, String) = {
    val key = "content-type"
    payload match {
      case Left(json) => (key, "application/json; charset=utf-8")
      case Right(multiPart) => (key, s"multipart/form-data; boundary=${multiPart.boundary}")
    }
  }

  override def toString: String = {
    s"RESTClient connecting to $endpoint"
  }
}

object RestClient {

  def apply(key: String, endpoint: String): RestClient = {

    // Built from build metadata and the JVM's os.name, os.version and os.arch system properties.
    val userAgentHeader = s"DorraLinAI-Scala-Client/${BuildInfo.version} " +
      s"(${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}) " +
      s"Scala-${BuildInfo.scalaVersion}"

    val authHeader = "Bearer " + key
    val session = requests.Session(
      headers = Map(
        "user-agent" -> userAgentHeader,
        "authorization" -> authHeader,
        "accept" -> "*/*",
        "content-type" -> "application/json; charset=utf-8"
      )
    )

    new RestClient(session, endpoint)
  }

}

object URLUtils {

  def assembleURL(endpoint: String, route: String): String = {
    trimWithOneSlash(endpoint) + trimWithOneSlash(route)
  }

  def trimWithOneSlash(s: String): String = {
    // The regex removes any trailing slashes and then exactly one is added: "v1//" becomes "v1/"
    // and "models" becomes "models/", so assembleURL("host/v1/", "models") gives
    // "host/v1/models/". The result always ends with "/".
    s.trim.replaceAll("/*$", "") + "/"
  }

}
