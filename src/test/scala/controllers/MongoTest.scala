package controllers

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.junit.{After, Before}
import play.api.test.FakeApplication
import play.api.test.Helpers.running

/**
  * Each test gets an in-memory MongoDB server on a free port, and runs the application against it.
  */
abstract class MongoTest {
  var mongo: MongoServer = _

  @Before def startMongo(): Unit = {
    mongo = new MongoServer(new MemoryBackend)
    mongo.bind()
  }

  @After def stopMongo(): Unit = mongo.shutdownNow()

  def withApp[T](block: => T): T = running(FakeApplication(additionalConfiguration =
    Map("mongodb.uri" -> s"mongodb://127.0.0.1:${mongo.getLocalAddress.getPort}/test")))(block)
}
