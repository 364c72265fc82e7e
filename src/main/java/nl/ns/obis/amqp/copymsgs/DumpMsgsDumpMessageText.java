/*
 * Logs the body of a TextMessage as a single "text=" line through the given worker.
 */
package nl.ns.obis.amqp.copymsgs;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/** dump a TextMessage */

public class DumpMsgsDumpMessageText {

	static void dump(ObisWorker worker, TextMessage message) throws JMSException {
		worker.log("--- decoding as JMS TextMessage ---");

		String text = message.getText();
		worker.log("text=" + text);
	}
}
