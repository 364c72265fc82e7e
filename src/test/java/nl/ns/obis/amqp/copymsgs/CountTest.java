/*
 * Checks that the count worker counts each message on its address and that the ketenmonitoring
 * worker reports the total in CountMsgs.txt.
 */
package nl.ns.obis.amqp.copymsgs;

import static nl.ns.obis.amqp.copymsgs.TestSupport.RUN;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.jms.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CountTest {

  @BeforeAll
  static void start() throws Exception {
    TestSupport.start();
  }

  @Test
  void countsTheMessagesOnItsAddress() throws Exception {
    Session core = TestSupport.session("core");
    CountMsgsCountWorker count = TestSupport.worker(CountMsgsCountWorker.class, "-count");
    // One action per send, so three sends and three actions give the counted 3 on the expected
    // line.
    for (int i = 0; i < 3; i++) {
      TestSupport.send(core, RUN + "count", core.createTextMessage("count"));
      count.action();
    }
    TestSupport.worker(KetenMonitoringWorkerCountMsgs.class, "").action();
    assertTrue(TestSupport.ketenmonitoringLines("CountMsgs.txt")
        .contains("AMQP_countmsgs multi,gauge " + RUN + "count,counted 3"));
  }
}
