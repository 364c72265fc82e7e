package nl.ns.obis.amqp.copymsgs;

import static nl.ns.obis.amqp.copymsgs.TestSupport.RUN;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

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
    for (Message message : List.of(amqp.createTextMessage("dumped text"), bytes, map)) {
      message.setStringProperty("prop", "value");
      TestSupport.send(amqp, RUN + "dump", message);
    }
    DumpMsgsDumpWorker dump = TestSupport.worker(DumpMsgsDumpWorker.class, "-dump");
    String log = TestSupport.output(() -> {
      dump.action();
      dump.action();
      dump.action();
    });
    for (String expected : List.of("deliveryMode=2 (PERSISTENT)", "destination=" + RUN + "dump",
        "property.prop=java.lang.String value", "text=dumped text", "length=3 (bytes)", "entry=java.lang.Integer 7",
        "=HEADER)", "(durable) boolean:true", "=PROPERTIES)", "(to) string:str8-utf8 len=" + (RUN + "dump").length(),
        "=APPLICATION-PROPERTIES)", "binary:vbin8 len=3 (00000000:00000075=DATA)", "=AMQP-VALUE) \"dumped text\"",
        "map:map8 10bytes 2items (1pair) (00000000:00000077=AMQP-VALUE)", "int:smallint 7")) {
      assertTrue(log.contains(expected), expected);
    }
  }
}
