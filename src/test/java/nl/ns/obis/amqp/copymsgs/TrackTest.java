/*
 * Drives the track publisher and subscriber workers by hand and checks the subscriber's counters,
 * kept per address in allSubscriberStats, and the TrackMsgs.txt report.
 */
package nl.ns.obis.amqp.copymsgs;

import static nl.ns.obis.amqp.copymsgs.TestSupport.RUN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.jms.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrackTest {

  @BeforeAll
  static void start() throws Exception {
    TestSupport.start();
  }

  @Test
  void publishedMessagesArriveJustRight() throws Exception {
    TrackMsgsPublishWorker publisher = TestSupport.worker(TrackMsgsPublishWorker.class, "-track");
    TrackMsgsSubscribeWorker subscriber = TestSupport.worker(TrackMsgsSubscribeWorker.class, "-track");
    publisher.action();
    publisher.action();
    subscriber.action();
    subscriber.action();
    // Two publishes followed by two subscriber actions; both messages are expected in sequence, so
    // nrMsgsJustRight is 2.
    assertEquals(2, TrackMsgsSubscribeWorker.allSubscriberStats.get(RUN + "track").nrMsgsJustRight);

    TestSupport.worker(KetenMonitoringWorkerTrackMsgs.class, "").action();
    List<String> lines = TestSupport.ketenmonitoringLines("TrackMsgs.txt");
    assertTrue(lines.contains("AMQP_trackmsgs_sub multi,gauge " + RUN + "track,nrMsgsJustRight 2"));
    assertTrue(lines.contains("AMQP_trackmsgs_pub multi,string track,lastSentSeqNr 2"));
  }

  @Test
  void subscriberCountsDuplicatesGapsErasAndIgnoresUnknownVersions() throws Exception {
    // Trace: in era a, 1 and 2 are just right, the repeated 2 is a duplicate, 1 too old and 5 too
    // new, leaving expectation 6; era b resets the counters, counts one era change and takes 1 as
    // just right; era c judges 4 too new, expecting 5; version v9 changes nothing, not even the
    // era.
    track("v2", "a", 1);
    track("v2", "a", 2);
    track("v2", "a", 2);
    track("v2", "a", 1);
    track("v2", "a", 5);
    TrackMsgsSubscribeStats stats = TrackMsgsSubscribeWorker.allSubscriberStats.get(RUN + "rules");
    // just right, duplicates, too old, too new, era changes, expecting
    assertEquals(List.of(2, 1, 1, 1, 0, 6L), counters(stats));
    track("v2", "b", 1);
    assertEquals(List.of(1, 0, 0, 0, 1, 2L), counters(stats));
    track("v2", "c", 4);
    assertEquals(List.of(0, 0, 0, 1, 2, 5L), counters(stats));
    track("v9", "d", 5);
    assertEquals(List.of(0, 0, 0, 1, 2, 5L), counters(stats));
    assertEquals("c", stats.eraString);
  }

  private static List<Object> counters(TrackMsgsSubscribeStats stats) {
    return List.of(stats.nrMsgsJustRight, stats.nrDuplicates, stats.nrMsgsTooOld, stats.nrMsgsTooNew,
        stats.nrEraChanges, stats.expectingSeqNr);
  }

  private static void track(String version, String era, long seqNr) throws Exception {
    // A fresh core session publishes one message to the rules topic and is closed; one subscriber
    // action then handles it.
    Session core = TestSupport.session("core");
    core.createProducer(core.createTopic(RUN + "rules")).send(core.createTextMessage(
        "{\"seqNr\":" + seqNr + ",\"version\":\"" + version + "\",\"era\":\"" + era + "\",\"info\":\"i\"}"));
    core.close();
    TestSupport.worker(TrackMsgsSubscribeWorker.class, "-rules").action();
  }
}
