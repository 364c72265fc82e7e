/*
 * Runs the ketenmonitoring workers against a prepared broker instance directory, against counter
 * updates from another thread and against the broker's management data, then checks the lines each
 * writes under the test output directory.
 */
package nl.ns.obis.amqp.copymsgs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.jms.Session;

import org.apache.activemq.artemis.core.client.impl.ClientSessionInternal;
import org.apache.activemq.artemis.jms.client.ActiveMQSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KetenMonitoringTest {

  @BeforeAll
  static void start() throws Exception {
    TestSupport.start();
  }

  /**
   * The journal holds two files of 3 and 4 bytes, giving count 2 and total 7; the paging file is
   * set to 3L << 30 = 3221225472 bytes, above Integer.MAX_VALUE (2147483647), so the expected
   * total shows it is reported without wrapping.
   */
  @Test
  void filesReportsCountsSizesOverTwoGiBAndAMissingDirectory() throws Exception {
    Path instance = Path.of(CopyMsgs.props.getS("artemisInstanceDir"));
    Files.createDirectories(instance.resolve("data/large-messages"));
    Files.createDirectories(instance.resolve("data/journal"));
    Files.write(instance.resolve("data/journal/1.amq"), new byte[3]);
    Files.write(instance.resolve("data/journal/2.amq"), new byte[4]);
    Files.createDirectories(instance.resolve("data/paging/queue"));
    try (RandomAccessFile page = new RandomAccessFile(instance.resolve("data/paging/queue/1.page").toFile(), "rw")) {
      page.setLength(3L << 30);
    }
    TestSupport.worker(KetenMonitoringWorkerFiles.class, "").action();
    List<String> lines = TestSupport.ketenmonitoringLines("Files.txt");
    assertEquals(List.of("<<<ns_generic_metrics>>>",
        "AMQP_files multi,gauge journal,FileCount 2",
        "AMQP_files multi,gauge:B journal,TotalSize 7",
        "AMQP_files multi,gauge paging,FileCount 1",
        "AMQP_files multi,gauge:B paging,TotalSize 3221225472",
        "AMQP_files multi,gauge log,ErrorCount 1"), lines.subList(0, 6));
    // The error lines follow the six size lines and report a NoSuchFileException for the directory
    // that does not exist.
    assertTrue(lines.get(6).startsWith("AMQP_files multi,string log,ErrorMessage java.nio.file.NoSuchFileException"));
  }

  @Test
  void copyMsgsIsWrittenWhileCopiesCountNewDestinations() throws Exception {
    // addOne runs 20000 times on another thread while the worker writes the file over and over;
    // any exception from action fails the test, and the last action after the thread ends must
    // include the final destination d19999.
    Thread copies = new Thread(() -> {
      for (int i = 0; i < 20000; i++)
        KetenMonitoringWorkerCopyMsgs.addOne("concurrent", "d" + i);
    });
    KetenMonitoringWorkerCopyMsgs worker = TestSupport.worker(KetenMonitoringWorkerCopyMsgs.class, "");
    copies.start();
    while (copies.isAlive())
      worker.action();
    worker.action();
    assertTrue(TestSupport.ketenmonitoringLines("CopyMsgs.txt").contains("AMQP_copymsgs multi,gauge concurrent,d19999 1"));
  }

  @Test
  void jmxWorkersWriteServerSessionsAndUsersOfTheBrokerFoundThroughJolokia() throws Exception {
    Session own = TestSupport.session("core");
    // The name of the underlying Artemis core session is the id that the Sessions.txt line is
    // expected to carry for this test's own session.
    String ownSessionId = ((ClientSessionInternal) ((ActiveMQSession) own).getCoreSession()).getName();
    TestSupport.worker(KetenMonitoringWorkerJmxServer.class, "").action();
    TestSupport.worker(KetenMonitoringWorkerJmxSessions.class, "").action();
    TestSupport.worker(KetenMonitoringWorkerJmxUsers.class, "").action();

    List<String> server = TestSupport.ketenmonitoringLines("Server.txt");
    assertTrue(server.contains("AMQP_server multi,string localhost,Version 2.40.0"));
    assertTrue(server.contains("AMQP_acceptors multi,string artemis,param_port 61616"));
    assertTrue(server.contains("AMQP_connectors multi,string artemis,param_port 61616"));
    assertTrue(TestSupport.ketenmonitoringLines("Sessions.txt")
        .contains("AMQP_sessions multi,string " + ownSessionId + ",user copymsgs"));
    assertTrue(TestSupport.ketenmonitoringLines("Users.txt").contains("AMQP_users multi,string copymsgs,roles amq"));
    own.close();
  }
}
