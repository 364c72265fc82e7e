package nl.ns.obis.amqp.copymsgs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Joins the program's parts once, as CopyMsgs.main does, against the broker of broker.sh, but
 * starts no thread: the tests call each worker's action() themselves.
 */
class TestSupport {

  /** The prefix of this run's addresses in test.properties. */
  static final String RUN = "t" + System.getenv("COPYMSGS_TEST_RUN") + ".";

  static final Path KETENMONITORING_DIR = Path.of("target/test-ketenmonitoring");

  interface Action {
    void run() throws Exception;
  }

  private static boolean started = false;

  /**
   * Every test class calls this. The lock and the flag run the setup only once per JVM, because
   * the connections and workers are static.
   */
  static synchronized void start() throws Exception {
    if (started)
      return;
    // The flag is set before the setup, so if the setup fails, later calls do not retry it.
    started = true;
    CopyMsgs.props = new ObisProperties("test.properties");
    CopyMsgs.props.readAllProperties();
    // OBIS_RSU_NR is set for the converter; the ketenmonitoring workers look the broker name up
    // through Jolokia, as they do when it is not set.
    ObisWorker.OBIS_RSU_NR = null;
    Files.createDirectories(KETENMONITORING_DIR);
    ObisConnection.initConnections();
    CopyMsgsInit.initCopyThreads();
    CountMsgsInit.initCountThreads();
    TrackMsgsInit.initPublisherThreads();
    TrackMsgsInit.initSubscriberThreads();
    DumpMsgsInit.initDumpThreads();
    KetenmonitoringInit.initDumpThreads();
  }

  /** The worker of that class whose thread name ends in the suffix, e.g. "-rewrite" or "". */
  static <T extends ObisWorker> T worker(Class<T> workerClass, String suffix) {
    // Only workers with exactly this class match, not subclasses. The thread name must be the
    // simple class name plus the suffix.
    for (ObisWorker worker : CopyMsgs.allThreads) {
      if (worker.getClass() == workerClass && worker.getThreadName().equals(workerClass.getSimpleName() + suffix))
        return workerClass.cast(worker);
    }
    throw new AssertionError("no worker " + workerClass.getSimpleName() + suffix);
  }

  static Session session(String connectionName) throws JMSException {
    // Each call makes a new non-transacted session with automatic acknowledgement.
    return ObisConnection.get(connectionName).connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  static void send(Session session, String queue, Message message) throws JMSException {
    session.createProducer(session.createQueue(queue)).send(message);
  }

  static Message receive(Session session, String queue) throws JMSException {
    try (MessageConsumer consumer = session.createConsumer(session.createQueue(queue))) {
      // Waits at most 10 seconds and returns null if nothing arrives. The consumer is closed
      // either way.
      return consumer.receive(10000);
    }
  }

  /** What the program logs while the action runs. */
  static synchronized String output(Action action) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      action.run();
    } finally {
      // The real System.out is restored even when the action throws.
      System.setOut(out);
    }
    // What was captured is printed again, so it still shows in the test output.
    out.print(bytes);
    return bytes.toString();
  }

  static List<String> ketenmonitoringLines(String fileName) throws Exception {
    return Files.readAllLines(KETENMONITORING_DIR.resolve(fileName));
  }
}
