package nl.ns.obis.amqp.copymsgs;

import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.StreamMessage;

/** dump a StreamMessage */

public class DumpMsgsDumpMessageStream {

	static void dump(ObisWorker worker, StreamMessage message) throws JMSException {
		worker.log("--- decoding as JMS StreamMessage ---");
		// every element, of any type, until the end of the stream
		try {
			// The loop ends only through MessageEOFException. Reading advances the message's
			// stream position.
			while (true) {
				Object obj = message.readObject();
				// byte[] elements are printed by content rather than by array identity.
				worker.log("stream=" + (obj instanceof byte[] ? Arrays.toString((byte[]) obj) : obj));
			}
		} catch (MessageEOFException eof) {
		}
	}
}
