package nl.ns.obis.amqp.copymsgs;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/** dump an ObjectMessage */

public class DumpMsgsDumpMessageObject {

	static void dump(ObisWorker worker, ObjectMessage message) throws JMSException {
		worker.log("--- decoding as JMS ObjectMessage ---");
		// getObject deserializes the payload, so it throws when that fails. The log line then
		// shows only the object's toString().
		Serializable obj = message.getObject();
		worker.log("object=" + obj); // using toString() apparently, not really dumping anything
	}
}
