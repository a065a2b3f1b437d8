package com.dorralin.ai

import java.io.File
import java.nio.file.Files

import org.junit.{After, Before}
import stubs.StandInServer

/**
 * Starts the stand-in service for each test and makes the client as a user does. The training
 * rows: two rows share their features but not their label, so the model gets one of them wrong.
 */
abstract class ServiceTest {
  private var server: StandInServer = _
  private var _client: DorraLinClient = _
  implicit def client: DorraLinClient = _client

  val fruitCsv: String =
    """color,size,shape,weight,fruit
      |red,small,round,150,apple
      |green,small,round,150,apple
      |yellow,long,curved,120,banana
      |yellow,long,curved,120,plantain
      |red,tiny,round,10,cherry
      |""".stripMargin

  @Before def startService(): Unit = {
    server = StandInServer.start()
    _client = DorraLinClient("test-key", server.endpoint)
  }

  @After def stopService(): Unit = server.stop()

  def csvFile(content: String = fruitCsv, name: String = "fruit"): File = {
    val file = File.createTempFile(name, ".csv")
    file.deleteOnExit()
    Files.write(file.toPath, content.getBytes("UTF-8"))
    file
  }

  def httpStatus(call: => Any): Int =
    try { call; 0 } catch { case e: HTTPException => e.status }
}
