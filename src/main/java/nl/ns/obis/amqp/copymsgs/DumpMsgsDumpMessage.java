/*
 * Logs the JMS header fields and properties of one message through the given worker. Fields that
 * are absent or hold their default are skipped, so only informative values appear. The now
 * argument is passed on to ObisUtils.getMsgDate for formatting times.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/** dump all fields of a Message */

public class DumpMsgsDumpMessage {

	static void dump(ObisWorker worker, Message msg, long now) throws JMSException {
		worker.log("--- decoding as JMS Message ---");

		worker.log("class=" + msg.getClass().getCanonicalName());

		String correlationID = msg.getJMSCorrelationID();
		if (correlationID != null) {
			worker.log("correlationID=" + correlationID);
		}

		int deliveryMode = msg.getJMSDeliveryMode();
		switch (deliveryMode) {
		case DeliveryMode.NON_PERSISTENT:
			worker.log("deliveryMode=" + deliveryMode + " (NON_PERSISTENT)");
			break;
		case DeliveryMode.PERSISTENT:
			worker.log("deliveryMode=" + deliveryMode + " (PERSISTENT)");
			break;
		default:
			worker.log("deliveryMode=" + deliveryMode + " (unknown)");
			break;
		}

		Destination destination = msg.getJMSDestination();
		worker.log("destination=" + destination);

		long expiration = msg.getJMSExpiration();
		// A JMS expiration of 0 means the message never expires, so it is not formatted as a date.
		if (expiration == 0) {
			worker.log("expiration=" + expiration + " (none)");
		} else {
			worker.log("expiration=" + ObisUtils.getMsgDate(expiration, now));
		}

		String messageID = msg.getJMSMessageID();
		if (messageID != null) {
			worker.log("messageID=" + messageID);
		}

		int priority = msg.getJMSPriority();
		// Only non-default priorities are logged, tagged high or low relative to
		// Message.DEFAULT_PRIORITY; e.g. 9 logs "priority=9 (high)".
		if (priority != Message.DEFAULT_PRIORITY) {
			worker.log("priority=" + priority + (priority > Message.DEFAULT_PRIORITY ? " (high)" : " (low)"));
		}

		boolean redelivered = msg.getJMSRedelivered();
		if (redelivered) {
			worker.log("redelivered=" + redelivered);
		}

		Destination replyTo = msg.getJMSReplyTo();
		if (replyTo != null) {
			worker.log("replyTo=" + replyTo);
		}

		long timestamp = msg.getJMSTimestamp();
		worker.log("timestamp=" + ObisUtils.getMsgDate(timestamp, now));

		String type = msg.getJMSType();
		if (type != null) {
			worker.log("type=" + type);
		}

		Enumeration propertyNames = msg.getPropertyNames();
		while (propertyNames.hasMoreElements()) {
			String propertyName = (String) propertyNames.nextElement();
			Object propertyValue = msg.getObjectProperty(propertyName);

			// A delivery count of 1 is the normal first delivery and is skipped; 2 or more marks a
			// redelivery and is logged like any other property.
			if (propertyName.equals("JMSXDeliveryCount")) {
				int intValue = msg.getIntProperty(propertyName);
				if (intValue == 1) {
					// this message was delivered once, as it was supposed to
					continue;
				}
			}

			// Each property is logged with the class name of its value, e.g.
			// "property.x=java.lang.String abc".
			worker.log("property." + propertyName + "=" + propertyValue.getClass().getCanonicalName() + " "
					+ propertyValue);
		}
	}
}
