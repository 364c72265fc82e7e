/*
 * A counting worker that tallies the messages arriving on one address. initialize opens a
 * non-transacted, auto-acknowledge session on a named connection, creates a consumer for the
 * configured address and registers a zero counter for that address in
 * KetenMonitoringWorkerCountMsgs. Each action then blocks for one message and adds one to that
 * counter.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/** the counter consumes messages from an address and counts them */

public class CountMsgsCountWorker extends ObisWorker {

	/**
	 * Set before initialize; it selects the counter.<name>.* configuration keys.
	 */
	String counterName;
	private MessageConsumer consumer;
	private String address;

	@Override
	protected String getThreadName() {
		return this.getClass().getSimpleName() + "-" + counterName;
	}

	@Override
	protected void initialize() throws JMSException {

		String counterPropPrefix = "counter." + counterName;

		String connectionName = CopyMsgs.props.getS(counterPropPrefix + ".connection");
		log("connectionName=" + connectionName);

		ObisConnection obisConnection = ObisConnection.get(connectionName);

		Session sess = obisConnection.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		log("sess=" + sess);

		address = CopyMsgs.props.getS(counterPropPrefix + ".address");
		log("address=" + address);

		String type = CopyMsgs.props.getS(counterPropPrefix + ".type");
		log("type=" + type);

		// Enum valueOf throws IllegalArgumentException when the configured type names no constant.
		ObisEnumTypeSrc typeSrc = ObisEnumTypeSrc.valueOf(type);
		log("typeSrc=" + typeSrc);

		Destination consumerDest = ObisConnection.getDestination(sess, typeSrc, address);
		log("consumerDest=" + consumerDest);

		consumer = sess.createConsumer(consumerDest);
		log("consumer=" + consumer);

		// The map is keyed by address, so a second counter on the same address replaces this
		// counter with a new zero one.
		KetenMonitoringWorkerCountMsgs.totalCounters.put(address, new AtomicInteger(0));
	}

	@Override
	protected void action() throws JMSException {
		// receive() without a timeout blocks; the null check turns a consumer that stops
		// delivering into an exception that ends this action.
		Message message = consumer.receive();
		if (message == null) {
			throw new RuntimeException("No message was read, broker probably disconnected us");
		}
		now = System.currentTimeMillis();
		KetenMonitoringWorkerCountMsgs.addOne(address);
	}

}
