package nl.ns.obis.amqp.copymsgs;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/** dump a BytesMessage */

public class DumpMsgsDumpMessageBytes {
	/**
	 * Logs only the body length. The body bytes themselves are not printed.
	 */
	static void dump(ObisWorker worker, BytesMessage message) throws JMSException {
		worker.log("--- decoding as JMS BytesMessage ---");
		long len = message.getBodyLength();
		worker.log("length=" + len + " (bytes)");

		/* see also DumpMsgsDumpMessageAMQP for an example on decoding binary */

	}
}
