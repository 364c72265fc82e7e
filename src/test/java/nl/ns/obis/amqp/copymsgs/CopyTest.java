/*
 * Runs the copy workers by hand against the broker: each test sends to a source queue through the
 * amqp or core session, calls action() on the copy worker found by its thread suffix, then reads
 * the destination and checks the body, the properties and the header the copy adds. Both sessions
 * are opened once and shared by all tests. Every copied message is expected to gain
 * MaterieelNummer with value 1234.
 */
package nl.ns.obis.amqp.copymsgs;

import static nl.ns.obis.amqp.copymsgs.TestSupport.RUN;
import static nl.ns.obis.amqp.copymsgs.TestSupport.output;
import static nl.ns.obis.amqp.copymsgs.TestSupport.receive;
import static nl.ns.obis.amqp.copymsgs.TestSupport.send;
import static nl.ns.obis.amqp.copymsgs.TestSupport.worker;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CopyTest {

  /**
   * Opened only after TestSupport.start() has set up the named connections that these sessions
   * come from.
   */
  static Session amqp;
  static Session core;

  @BeforeAll
  static void start() throws Exception {
    TestSupport.start();
    amqp = TestSupport.session("amqp");
    core = TestSupport.session("core");
  }

  /**
   * The Id property, 42, is expected inside the destination address, out.42.rewrite, and the copy
   * is expected to set priority 7, non-persistent delivery and a subject property equal to that
   * address.
   */
  @Test
  void queueCopyRewritesTheAddressAndSetsPriorityDeliveryModeSubjectAndHeader() throws Exception {
    TextMessage message = amqp.createTextMessage("rewrite");
    message.setStringProperty("Id", "42");
    send(amqp, RUN + "in.rewrite", message);
    worker(CopyMsgsCopyWorker.class, "-rewrite").action();

    Message out = receive(amqp, RUN + "out.42.rewrite");
    assertEquals("rewrite", ((TextMessage) out).getText());
    assertEquals(7, out.getJMSPriority());
    assertEquals(DeliveryMode.NON_PERSISTENT, out.getJMSDeliveryMode());
    assertEquals(RUN + "out.42.rewrite", out.getStringProperty("subject"));
    assertEquals("1234", out.getStringProperty("MaterieelNummer"));
    // The ketenmonitoring worker then writes CopyMsgs.txt, where the line for copy rewrite and
    // that destination counts the one copied message.
    worker(KetenMonitoringWorkerCopyMsgs.class, "").action();
    assertTrue(TestSupport.ketenmonitoringLines("CopyMsgs.txt")
        .contains("AMQP_copymsgs multi,gauge rewrite," + RUN + "out.42.rewrite 1"));
  }

  @Test
  void crossClientCopyKeepsTextBytesAndMapBodiesAndProperties() throws Exception {
    TextMessage text = core.createTextMessage("text");
    BytesMessage bytes = core.createBytesMessage();
    bytes.writeBytes(new byte[] { 1, 2, 3, 4, 5 });
    MapMessage map = core.createMapMessage();
    map.setInt("int", 7);
    map.setString("string", "s");
    // Each message is copied before the next is sent, so out.cross holds them in the order text,
    // bytes, map, which the three receives below rely on.
    for (Message message : List.of(text, bytes, map)) {
      message.setLongProperty("long", 99L);
      send(core, RUN + "in.cross", message);
      worker(CopyMsgsCopyWorker.class, "-cross").action();
    }

    TextMessage textOut = (TextMessage) receive(amqp, RUN + "out.cross");
    BytesMessage bytesOut = (BytesMessage) receive(amqp, RUN + "out.cross");
    MapMessage mapOut = (MapMessage) receive(amqp, RUN + "out.cross");
    assertEquals("text", textOut.getText());
    byte[] body = new byte[(int) bytesOut.getBodyLength()];
    bytesOut.readBytes(body);
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, body);
    // assertEquals boxes 7 to an Integer and 99L to a Long, so these checks also prove that the
    // map entry and the long property keep their types in the copy.
    assertEquals(7, mapOut.getObject("int"));
    assertEquals("s", mapOut.getObject("string"));
    for (Message out : List.of(textOut, bytesOut, mapOut)) {
      assertEquals(99L, out.getObjectProperty("long"));
      assertEquals("1234", out.getStringProperty("MaterieelNummer"));
    }
  }

  /**
   * Both copies are expected to log that the AMQP client's msg-type property is refused, yet still
   * deliver the text, the sender's own property and the header.
   */
  @Test
  void messageSentOverAmqpIsCopiedByTheCoreClientWithoutTheNamesItRefuses() throws Exception {
    for (String copyName : List.of("cross", "core")) {
      TextMessage message = amqp.createTextMessage("from amqp");
      message.setStringProperty("own", "kept");
      send(amqp, RUN + "in." + copyName, message);
      CopyMsgsCopyWorker copy = worker(CopyMsgsCopyWorker.class, "-" + copyName);
      String log = output(copy::action);
      assertTrue(log.contains("property JMS_AMQP_MA_x-opt-jms-msg-type is refused by the destination's client"));

      Message out = receive(copyName.equals("core") ? core : amqp, RUN + "out." + copyName);
      assertEquals("from amqp", ((TextMessage) out).getText());
      assertEquals("kept", out.getStringProperty("own"));
      assertEquals("1234", out.getStringProperty("MaterieelNummer"));
    }
  }

  @Test
  void testCommandOfASenderDoesNotStopTheCopy() throws Exception {
    // Both messages carry the crash test command and both must come out, so the first does not
    // keep the worker from copying the second.
    for (String text : List.of("first", "second")) {
      Message message = core.createTextMessage(text);
      message.setStringProperty("OBISTESTCOMMAND", "crash");
      send(core, RUN + "in.core", message);
      worker(CopyMsgsCopyWorker.class, "-core").action();
      assertEquals(text, ((TextMessage) receive(core, RUN + "out.core")).getText());
    }
  }

  @Test
  void copyToItsOwnSourceIsRolledBack() throws Exception {
    // The loop copy writes to the address it reads from; the first action rolls back and the
    // second sees the same message again with delivery count 2, so the rollback puts the message
    // back rather than dropping it.
    send(amqp, RUN + "loop", amqp.createTextMessage("loop"));
    CopyMsgsCopyWorker loop = worker(CopyMsgsCopyWorker.class, "-loop");
    String log = output(() -> {
      loop.action();
      loop.action();
    });
    assertTrue(log.contains("address [" + RUN + "loop] was not translated, refusing to publish, rollback"));
    assertTrue(log.contains("JMSXDeliveryCount is 2"));
  }

  @Test
  void messageThatHasTheHeaderIsDroppedAndTheCopyGoesOn() throws Exception {
    // The first action should drop the message that already has MaterieelNummer and the second
    // copy the next one; since receive takes the first message on the destination, getting "next"
    // shows the dropped one never arrived.
    for (String copyName : List.of("core", "cross")) {
      Message has = core.createTextMessage("has");
      has.setStringProperty("MaterieelNummer", "9");
      send(core, RUN + "in." + copyName, has);
      send(core, RUN + "in." + copyName, core.createTextMessage("next"));
      CopyMsgsCopyWorker copy = worker(CopyMsgsCopyWorker.class, "-" + copyName);
      String log = output(() -> {
        copy.action();
        copy.action();
      });
      assertTrue(log.contains("ConvertMsgAddHdrMaterieelNummer: header MaterieelNummer is already set to '9'"));

      Message out = receive(copyName.equals("core") ? core : amqp, RUN + "out." + copyName);
      assertEquals("next", ((TextMessage) out).getText());
      assertEquals("1234", out.getStringProperty("MaterieelNummer"));
    }
  }
}
