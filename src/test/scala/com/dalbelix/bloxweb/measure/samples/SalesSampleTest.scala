package com.dalbelix.bloxweb.measure.samples

import java.io.File
import java.nio.file.Files

import com.dalbelix.bloxweb.ConnectBloxUtils
import com.dalbelix.bloxweb.authentication.WebServerProcess
import com.dalbelix.bloxweb.measure.MeasureServiceHandlerTest
import com.dalbelix.connect.ConnectBlox
import org.junit.Assert.assertFalse
import org.junit.{After, AfterClass, BeforeClass, Test}

/**
 * A user's test on SampleTest over the README's measure workspace, in the database stand-in with
 * the web server as its own process. The stand-in's ports go to lb-server.config under
 * $DALBELIX_HOME (which the pom sets for tests), where this JVM's database calls find them; the
 * sample's AdminClient posts to localhost:55183, so that is the server's internal port.
 */
class SalesSampleTest extends SampleTest(SalesSampleTest.uri) {
  override protected def getPrototype = "measure"

  @Test
  def installsRulesQueriesAndSeesRefusals(): Unit = {
    installRules("rule double { formula Double { Double[s] = Sales[s] * 2. } }")
    val report = assertNoException(callJSON("""{"query_request":[{"measure_str":["Sales"]}]}""")).getReport(0)
    assertIntColumn(report, 1, 2)
    assertIntColumnValue(report, 1, 1, 20)
    assertException(callJSON("""{"query_request":[{"measure_str":["Nonsense by"]}]}"""))
  }

  @After
  override def tearDown(): Unit = {
    super.tearDown()
    assertFalse(ConnectBloxUtils.call(ConnectBlox.Request.newBuilder.setGetBranchNames(
      ConnectBlox.GetBranchNames.newBuilder.setWorkspace(getPrototype)).build)
      .getGetBranchNames.getNamesList.contains(instance))
  }
}

object SalesSampleTest {
  private val port = WebServerProcess.freePort()
  val uri = s"http://localhost:$port/measure"
  private val home = new File(System.getenv("DALBELIX_HOME"))
  private var server: WebServerProcess = _

  @BeforeClass
  def start(): Unit = {
    val ws = new File(Files.createTempDirectory("sample-test").toFile, "measure")
    MeasureServiceHandlerTest.writeWorkspace(ws, port)
    server = new WebServerProcess(home, ws, "", port, 55183)
  }

  @AfterClass
  def stop(): Unit = {
    if (server != null)
      server.close()
    new File(home, "config/lb-server.config").delete()
  }
}
