package nl.ns.obis.amqp.copymsgs;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/** dump a StreamMessage */

public class DumpMsgsDumpMessageStream {

	static void dump(ObisWorker worker, StreamMessage message) throws JMSException {
		worker.log("--- decoding as JMS StreamMessage ---");
		String obj = message.readString();
		worker.log("stream=" + obj);
	}
}
