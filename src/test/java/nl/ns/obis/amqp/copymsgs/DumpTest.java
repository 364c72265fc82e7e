/*
 * Sends messages of several JMS body types through the amqp session to the dump queue, lets the
 * dump worker take them and checks that its captured log holds the expected lines, both the JMS
 * fields, properties and bodies and the decoded AMQP sections.
 */
package nl.ns.obis.amqp.copymsgs;

import static nl.ns.obis.amqp.copymsgs.TestSupport.RUN;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DumpTest {

  @BeforeAll
  static void start() throws Exception {
    TestSupport.start();
  }

  @Test
  void printsFieldsBodiesAndAmqpSections() throws Exception {
    Session amqp = TestSupport.session("amqp");
    BytesMessage bytes = amqp.createBytesMessage();
    bytes.writeBytes(new byte[] { 1, 2, 3 });
    MapMessage map = amqp.createMapMessage();
    map.setInt("entry", 7);
    List<Message> messages = List.of(amqp.createTextMessage("dumped text"), bytes, map);
    for (Message message : messages) {
      message.setStringProperty("prop", "value");
    }
    // The expected strings cover the JMS view, such as delivery mode 2 shown as PERSISTENT, and
    // the AMQP view, such as the header's durable flag and the length of the to address, computed
    // here so it follows the RUN prefix.
    assertDumped(amqp, messages, List.of("deliveryMode=2 (PERSISTENT)", "destination=" + RUN + "dump",
        "property.prop=java.lang.String value", "text=dumped text", "length=3 (bytes)", "entry=java.lang.Integer 7",
        "=HEADER)", "(durable) boolean:true", "=PROPERTIES)", "(to) string:str8-utf8 len=" + (RUN + "dump").length(),
        "=APPLICATION-PROPERTIES)", "binary:vbin8 len=3 (00000000:00000075=DATA)", "=AMQP-VALUE) \"dumped text\"",
        "map:map8 10bytes 2items (1pair) (00000000:00000077=AMQP-VALUE)", "int:smallint 7"));
  }

  @Test
  void printsEveryStreamElementAndEachItemOfAnAmqpArray() throws Exception {
    Session amqp = TestSupport.session("amqp");
    StreamMessage stream = amqp.createStreamMessage();
    stream.writeBytes(new byte[] { 1, 2 });
    stream.writeString("second");
    ObjectMessage array = amqp.createObjectMessage();
    array.setBooleanProperty("JMS_AMQP_TYPED_ENCODING", true);
    array.setObject(new String[] { "first", "last" });
    // An empty stream message goes first, so the later messages are checked after one with no
    // elements; the typed-encoding property makes the String array show as an AMQP array with one
    // indented line per item.
    assertDumped(amqp, List.of(amqp.createStreamMessage(), stream, array), List.of("stream=[1, 2]", "stream=second",
        "array:array8 13bytes 2items (00000000:00000077=AMQP-VALUE)", "  string:str8-utf8 len=5 \"first\"",
        "  string:str8-utf8 len=4 \"last\""));
  }

  /** Sends the messages to the dump queue, lets the dump worker take each one and checks its log. */
  private static void assertDumped(Session amqp, List<Message> messages, List<String> expected) throws Exception {
    for (Message message : messages) {
      TestSupport.send(amqp, RUN + "dump", message);
    }
    DumpMsgsDumpWorker dump = TestSupport.worker(DumpMsgsDumpWorker.class, "-dump");
    String log = TestSupport.output(() -> {
      // The number of actions equals the number of messages sent to the dump queue.
      for (int i = 0; i < messages.size(); i++) {
        dump.action();
      }
    });
    for (String line : expected) {
      assertTrue(log.contains(line), line);
    }
  }
}
