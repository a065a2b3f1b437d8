// A stand-in for the remote AI service, for tests and the example; it is not the service.
// It serves the routes the client calls (../shared/api.md) on the JDK's HttpServer and does the real
// work on what it is sent: CSV datasets, a nearest-match model that keeps its training rows, and
// predictions from them. State lives in memory.
package stubs

import java.net.{InetSocketAddress, URL, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.collection.mutable
import scala.io.Source
import scala.util.Try

object StandInServer {

  /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
  def start(port: Int = 0): StandInServer = new StandInServer(port)

  def main(args: Array[String]): Unit = {
    val server = start(args.headOption.map(_.toInt).getOrElse(8080))
    println(s"Stand-in AI service listening at ${server.endpoint}")
  }
}

class StandInServer private (port: Int) {

  private case class Table(columns: Vector[String], rows: Vector[Vector[String]])
  private case class DatasetRec(id: String, name: String, createdOn: String, size: Int, table: Table)
  private case class SessionRec(id: String, target: String, datasetId: String, created: String,
                                statusId: String, table: Table, key: String)
  private case class AiRec(id: String, name: String, createdOn: String,
                           datasets: mutable.LinkedHashSet[String] = mutable.LinkedHashSet(),
                           sessions: mutable.LinkedHashSet[String] = mutable.LinkedHashSet(),
                           outputs: mutable.LinkedHashMap[String, (String, String)] = mutable.LinkedHashMap())
  private case class Answer(code: Int, body: Option[ujson.Value])
  private class NotFound extends Exception("not found")

  private val ais = mutable.LinkedHashMap[String, AiRec]()
  private val datasets = mutable.LinkedHashMap[String, DatasetRec]()
  private val sessions = mutable.LinkedHashMap[String, SessionRec]()
  private val statuses = mutable.LinkedHashMap[String, ujson.Obj]()

  private val executor = Executors.newCachedThreadPool()
  private val http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  val endpoint = s"http://127.0.0.1:${http.getAddress.getPort}/aiapi"
  http.createContext("/aiapi/", exchange => handle(exchange))
  http.setExecutor(executor)
  http.start()

  def stop(): Unit = {
    http.stop(0)
    executor.shutdownNow()
  }

  private def handle(ex: HttpExchange): Unit = {
    val answer = Try(synchronized(route(ex))).recover {
      case _: NotFound => Answer(404, Some(ujson.Obj("message" -> "not found")))
      case e: Exception => Answer(400, Some(ujson.Obj("message" -> String.valueOf(e.getMessage))))
    }.get
    answer.body match {
      case Some(json) =>
        val bytes = ujson.write(json).getBytes(UTF_8)
        ex.getResponseHeaders.set("content-type", "application/json")
        ex.sendResponseHeaders(answer.code, bytes.length)
        ex.getResponseBody.write(bytes)
      case None => ex.sendResponseHeaders(answer.code, -1)
    }
    ex.close()
  }

  private def route(ex: HttpExchange): Answer = {
    val bearer = Option(ex.getRequestHeaders.getFirst("authorization")).filter(_.startsWith("Bearer "))
    if (!bearer.exists(_.stripPrefix("Bearer ").trim.nonEmpty)) return Answer(401, None)
    val path = ex.getRequestURI.getRawPath.stripPrefix("/aiapi/").split("/").filter(_.nonEmpty)
      .map(URLDecoder.decode(_, "UTF-8")).toList
    lazy val body = readBody(ex)
    (ex.getRequestMethod, path) match {
      case ("POST", List("ais")) =>
        val ai = AiRec(newId("ai"), ujson.read(body)("name").str, now)
        ais(ai.id) = ai
        started(s"ais/${ai.id}/")
      case ("GET", List("ais")) => page(ex, ais.values.toSeq.map(aiDoc))
      case ("GET", List("ais", id)) => ok(aiDoc(find(ais, id)))
      case ("DELETE", List("ais", id)) => find(ais, id); ais -= id; Answer(204, None)
      case ("POST", List("ais", id, "datasets")) =>
        find(ais, id).datasets += find(datasets, ujson.read(body)("datasetId").str).id
        started(s"ais/$id/")
      case ("POST", List("ais", id, "learningSessions")) => makeOutput(id, body); started(s"ais/$id/")
      case ("PUT", List("ais", id, "outputs")) => started(s"ais/$id/outputs/${encode(makeOutput(id, body))}/")
      case ("GET", List("ais", id, "outputs")) =>
        val ai = find(ais, id)
        page(ex, ai.outputs.keys.toSeq.map(name => outputDoc(ai, name)))
      case ("GET", List("ais", id, "outputs", name)) => ok(outputDoc(find(ais, id), name))
      case ("GET", List("ais", id, "outputs", name, "features")) =>
        ok(featuresDoc(find(sessions, find(find(ais, id).outputs, name)._1)))
      case ("POST", List("datasets", "fileImports")) =>
        val (fileName, content) = multipartFile(ex, body)
        importDataset(fileName, content)
      case ("POST", List("datasets", "urlImports")) =>
        val url = ujson.read(body)("url").str
        val source = Source.fromURL(new URL(url), "UTF-8")
        try importDataset(url.split("/").last, source.mkString) finally source.close()
      case ("GET", List("datasets")) =>
        page(ex, linkedTo(ex, _.datasets, datasets).map(datasetDoc))
      case ("GET", List("datasets", id)) => ok(datasetDoc(find(datasets, id)))
      case ("DELETE", List("datasets", id)) => find(datasets, id); datasets -= id; Answer(204, None)
      case ("POST", List("learningSessions")) =>
        val json = ujson.read(body)
        learn(json("target").str, find(datasets, json("datasetId").str))
      case ("GET", List("learningSessions")) =>
        page(ex, linkedTo(ex, _.sessions, sessions).map(sessionDoc))
      case ("GET", List("learningSessions", id)) => ok(sessionDoc(find(sessions, id)))
      case ("DELETE", List("learningSessions", id)) => find(sessions, id); sessions -= id; Answer(204, None)
      case ("GET", List("learningSessions", id, "deployment")) => ok(deploymentDoc(find(sessions, id)))
      case ("GET", List("learningSessions", id, "features")) => ok(featuresDoc(find(sessions, id)))
      case ("GET", List("status")) => page(ex, statuses.values.toSeq)
      case ("GET", List("status", id)) => ok(find(statuses, id))
      case ("POST", List("deployments", id)) =>
        val session = find(sessions, id)
        if (ex.getRequestHeaders.getFirst("dorralin-key") != session.key) return Answer(403, None)
        val records = if (isMultipart(ex)) {
          val table = parseCsv(multipartFile(ex, body)._2)
          table.rows.map(row => table.columns.zip(row).toMap)
        } else {
          ujson.read(body).arr.map(_.obj.map { case (k, v) => k -> text(v) }.toMap)
        }
        val predictions = records.zipWithIndex.map { case (record, rowId) => predictionDoc(session, record, rowId) }
        page(ex, predictions, all = true)
      case _ => throw new NotFound
    }
  }

  // Documents, in the form the client's model readers parse

  private def aiDoc(ai: AiRec): ujson.Value = ujson.Obj(
    "id" -> ai.id, "name" -> ai.name,
    "outputCount" -> ai.outputs.size,
    "learningSessionCount" -> ai.sessions.count(sessions.contains),
    "datasetCount" -> ai.datasets.count(datasets.contains),
    "createdOn" -> ai.createdOn)

  private def datasetDoc(d: DatasetRec): ujson.Value = ujson.Obj(
    "id" -> d.id, "datasetName" -> d.name, "createdOn" -> d.createdOn, "size" -> d.size,
    "rowCount" -> d.table.rows.size, "columnCount" -> d.table.columns.size)

  private def sessionDoc(s: SessionRec): ujson.Value = ujson.Obj(
    "id" -> s.id, "name" -> s"${s.target} from ${s.datasetId}", "target" -> s.target,
    "datasetId" -> s.datasetId, "created" -> s.created, "modelCount" -> 1,
    "evaluation" -> evaluationDoc(s), "links" -> ujson.Obj("status" -> url(s"status/${s.statusId}/")))

  private def deploymentDoc(s: SessionRec): ujson.Value = ujson.Obj(
    "deploymentId" -> s"deployment-${s.id}", "url" -> url(s"deployments/${s.id}/"),
    "dorralin-key" -> s.key, "modelType" -> "nearest-match")

  private def outputDoc(ai: AiRec, name: String): ujson.Value = {
    val (sessionId, createdOn) = find(ai.outputs, name)
    val session = find(sessions, sessionId)
    ujson.Obj("name" -> name, "target" -> session.target, "createdOn" -> createdOn,
      "evaluation" -> evaluationDoc(session), "source" -> deploymentDoc(session))
  }

  private def featuresDoc(s: SessionRec): ujson.Value = {
    val t = s.table
    val features = t.columns.indices.filter(i => t.columns(i) != s.target).map { i =>
      val numeric = t.rows.forall(row => number(row(i)).isDefined)
      ujson.Obj("name" -> t.columns(i), "type" -> (if (numeric) "numeric" else "categorical"))
    }
    ujson.Obj("features" -> ujson.Arr(features: _*))
  }

  private def evaluationDoc(s: SessionRec): ujson.Value = {
    val t = s.table
    val labels = t.rows.map(_(t.columns.indexOf(s.target)))
    val right = t.rows.zip(labels).count { case (row, label) => vote(s, t.columns.zip(row).toMap)._1 == label }
    val frequent = labels.groupBy(identity).maxBy(_._2.size)._1
    ujson.Obj(
      "summary" -> s"Learned ${s.target} from ${t.rows.size} rows with ${labels.distinct.size} labels",
      "score" -> right.toDouble / t.rows.size,
      "label" -> frequent)
  }

  private def predictionDoc(s: SessionRec, record: Map[String, String], rowId: Int): ujson.Value = {
    val (prediction, shares) = vote(s, record)
    val integers = s.table.rows.forall(row => Try(row(s.table.columns.indexOf(s.target)).toInt).isSuccess)
    def label(value: String): ujson.Value = if (integers) ujson.Num(value.toInt) else ujson.Str(value)
    val values = shares.map { case (l, share) => ujson.Obj("label" -> label(l), "value" -> share) }
    ujson.Obj("rowId" -> rowId, "prediction" -> label(prediction), "predictionValues" -> ujson.Arr(values: _*))
  }

  // The work: imports, learning and the nearest-match vote

  private def importDataset(fileName: String, content: String): Answer = {
    val statusId = newId("task")
    val table = parseCsv(content)
    if (table.rows.isEmpty) {
      statuses(statusId) = ujson.Obj("status" -> "ERROR", "message" -> s"$fileName has no data line")
    } else {
      val dataset = DatasetRec(newId("dataset"), fileName, now, content.getBytes(UTF_8).length, table)
      datasets(dataset.id) = dataset
      statuses(statusId) = completed(s"Imported $fileName", s"datasets/${dataset.id}/")
    }
    started(s"status/$statusId/")
  }

  private def learn(target: String, dataset: DatasetRec): Answer = {
    val statusId = newId("task")
    if (!dataset.table.columns.contains(target)) {
      statuses(statusId) = ujson.Obj("status" -> "ERROR",
        "message" -> s"$target is not a column of ${dataset.name}")
    } else {
      val session = SessionRec(newId("session"), target, dataset.id, now, statusId, dataset.table,
        UUID.randomUUID.toString)
      sessions(session.id) = session
      statuses(statusId) = completed(s"Learned $target", s"learningSessions/${session.id}/")
    }
    started(s"status/$statusId/")
  }

  /** Links the session to the AI and makes (or replaces) its output; gives the output's name. */
  private def makeOutput(aiId: String, body: String): String = {
    val json = ujson.read(body)
    val ai = find(ais, aiId)
    val session = find(sessions, json("learningSessionId").str)
    val name = json.obj.get("outputName").map(_.str).getOrElse(session.target)
    ai.sessions += session.id
    ai.outputs(name) = (session.id, now)
    name
  }

  /**
   * The training rows that share the most column values with the record (target aside) vote with
   * their target: the label with most votes, and each voting label with its share.
   */
  private def vote(s: SessionRec, record: Map[String, String]): (String, Seq[(String, Double)]) = {
    val t = s.table
    val targetIndex = t.columns.indexOf(s.target)
    val matches = t.rows.map { row =>
      t.columns.indices.count(i => i != targetIndex && record.get(t.columns(i)).exists(same(_, row(i))))
    }
    val most = matches.max
    val votes = t.rows.zip(matches).collect { case (row, m) if m == most => row(targetIndex) }
    val shares = votes.distinct.map(label => label -> votes.count(_ == label).toDouble / votes.size)
    (shares.maxBy(_._2)._1, shares)
  }

  private def same(a: String, b: String): Boolean = (number(a), number(b)) match {
    case (Some(x), Some(y)) => x == y
    case _ => a == b
  }

  private def number(value: String): Option[Double] = Try(value.trim.toDouble).toOption

  private def parseCsv(content: String): Table = {
    val lines = content.split("\r?\n").filter(_.trim.nonEmpty).map(_.split(",", -1).map(_.trim).toVector)
    Table(lines.headOption.getOrElse(Vector()), lines.drop(1).toVector)
  }

  // HTTP helpers

  private def isMultipart(ex: HttpExchange): Boolean =
    Option(ex.getRequestHeaders.getFirst("content-type")).exists(_.startsWith("multipart/form-data"))

  /** The part named "file" of a multipart body: its file name and its content. */
  private def multipartFile(ex: HttpExchange, body: String): (String, String) = {
    val boundary = "--" + ex.getRequestHeaders.getFirst("content-type").split("boundary=")(1).trim
    val part = body.split(java.util.regex.Pattern.quote(boundary))
      .find(_.contains("name=\"file\"")).getOrElse(throw new IllegalArgumentException("no part named file"))
    val headerEnd = part.indexOf("\r\n\r\n")
    val fileName = "filename=\"([^\"]*)\"".r.findFirstMatchIn(part.take(headerEnd)).map(_.group(1)).getOrElse("file")
    (fileName, part.substring(headerEnd + 4).stripSuffix("\r\n"))
  }

  private def readBody(ex: HttpExchange): String = Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString

  private def linkedTo[A](ex: HttpExchange, links: AiRec => mutable.Set[String],
                          all: mutable.LinkedHashMap[String, A]): Seq[A] =
    query(ex).get("aiId") match {
      case Some(aiId) => links(find(ais, aiId)).toSeq.flatMap(all.get)
      case None => all.values.toSeq
    }

  private def page(ex: HttpExchange, items: Seq[ujson.Value], all: Boolean = false): Answer = {
    val params = query(ex)
    val offset = if (all) 0 else params.get("offset").map(_.toInt).getOrElse(0)
    val limit = if (all) items.size else params.get("limit").map(_.toInt).getOrElse(50)
    val base = url(ex.getRequestURI.getRawPath.stripPrefix("/aiapi/"))
    def link(at: Int): ujson.Value = {
      val withOffset = params ++ Map("offset" -> at.toString, "limit" -> limit.toString)
      base + "?" + withOffset.map { case (k, v) => s"${encode(k)}=${encode(v)}" }.mkString("&")
    }
    ok(ujson.Obj(
      "data" -> ujson.Arr(items.slice(offset, offset + limit): _*),
      "total" -> items.size,
      "links" -> ujson.Obj(
        "next" -> (if (offset + limit < items.size) link(offset + limit) else ujson.Null),
        "previous" -> (if (offset > 0) link(math.max(0, offset - limit)) else ujson.Null))))
  }

  private def query(ex: HttpExchange): Map[String, String] =
    Option(ex.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2)).collect {
      case Array(k, v) => URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
    }.toMap

  private def completed(message: String, result: String): ujson.Obj =
    ujson.Obj("status" -> "COMPLETED", "message" -> message, "links" -> ujson.Obj("result" -> url(result)))

  private def started(route: String): Answer = Answer(202, Some(ujson.Obj("links" -> ujson.Obj("result" -> url(route)))))

  private def ok(json: ujson.Value): Answer = Answer(200, Some(json))

  private def find[A](all: mutable.Map[String, A], id: String): A = all.getOrElse(id, throw new NotFound)

  private def text(value: ujson.Value): String = value match {
    case ujson.Str(s) => s
    case other => other.toString
  }

  private def url(route: String): String = s"$endpoint/$route"

  private def encode(s: String): String = URLEncoder.encode(s, "UTF-8")

  private def newId(kind: String): String = s"$kind-${UUID.randomUUID.toString.take(8)}"

  private def now: String = Instant.now.toString
}
