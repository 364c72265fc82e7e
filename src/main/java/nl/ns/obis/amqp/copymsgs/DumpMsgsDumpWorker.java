/*
 * Consumes messages from one configured address and prints each one to standard output. initialize
 * reads the dump.<dumpName>.connection, .address and .type properties, opens a non-transacted
 * auto-acknowledge session on the named connection and creates a consumer. action then blocks on
 * that consumer, prints the common message header, then the body through the dumper for its JMS
 * body type, and AMQP details when the message is a Qpid JmsMessage. initialize must run before
 * action, because consumer is only set there.
 */
package nl.ns.obis.amqp.copymsgs;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.qpid.jms.message.JmsMessage;

public class DumpMsgsDumpWorker extends ObisWorker {

    /**
     * Set by DumpMsgsInit before initialize; it serves both as the property key part and as the
     * thread name suffix.
     */
    String dumpName;
    private MessageConsumer consumer;
    private String address;


    @Override
    protected String getThreadName() {
        return this.getClass().getSimpleName() + "-" + dumpName;
    }

    @Override
    protected void initialize() throws JMSException {
        String dumpPropPrefix = "dump." + dumpName;
        String connectionName = CopyMsgs.props.getS(dumpPropPrefix + ".connection");
        log("connectionName=" + connectionName);
        ObisConnection obisConnection = ObisConnection.get(connectionName);

        Session sess = obisConnection.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        log("sess=" + sess);
        address = CopyMsgs.props.getS(dumpPropPrefix + ".address");
        log("address=" + address);
        String type = CopyMsgs.props.getS(dumpPropPrefix + ".type");
        log("type=" + type);
        // valueOf throws for a type value that is not exactly an enum constant name, so a
        // misconfigured type fails initialization.
        ObisEnumTypeSrc typeSrc = ObisEnumTypeSrc.valueOf(type);
        log("typeSrc=" + typeSrc);

        Destination consumerDest = ObisConnection.getDestination(sess, typeSrc, address);
        log("consumerDest=" + consumerDest);

        consumer = sess.createConsumer(consumerDest);
        log("consumer=" + consumer);
    }

    @Override
    protected void action() throws Exception {
        // receive without a timeout blocks until a message arrives or the consumer is closed.
        Message message = consumer.receive();
        if (message == null) {
            // a null message means the connection was closed
            throw new RuntimeException("No message was read, broker probably disconnected us");
        }
        // Taken once so the header dump and the AMQP dump show the same timestamp.
        now = System.currentTimeMillis();

        System.out.println();
        DumpMsgsDumpMessage.dump(this, message, now);

        // Only the first matching body interface is dumped; the AMQP dump below runs in addition,
        // not instead.
        if (message instanceof TextMessage) {
            DumpMsgsDumpMessageText.dump(this, (TextMessage) message);
        } else if (message instanceof BytesMessage) {
            DumpMsgsDumpMessageBytes.dump(this, (BytesMessage) message);
        } else if (message instanceof MapMessage) {
            DumpMsgsDumpMessageMap.dump(this, (MapMessage) message);
        } else if (message instanceof ObjectMessage) {
            DumpMsgsDumpMessageObject.dump(this, (ObjectMessage) message);
        } else if (message instanceof StreamMessage) {
            DumpMsgsDumpMessageStream.dump(this, (StreamMessage) message);
        } else {
            log("unknown message type");
        }

        if (message instanceof JmsMessage) {
            DumpMsgsDumpMessageAMQP.dump(this, message, now);
        }
    }

}
