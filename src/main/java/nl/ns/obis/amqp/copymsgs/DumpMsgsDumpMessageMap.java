/*
 * Logs every entry of a MapMessage body as name, value class and value. It uses getObject so each
 * value keeps its stored type, and logs a null value as null.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/** dump a MapMessage */

public class DumpMsgsDumpMessageMap {
	static void dump(ObisWorker worker, MapMessage message) throws JMSException {
		worker.log("--- decoding as JMS MapMessage ---");
		Enumeration mapNames = message.getMapNames();

		while (mapNames.hasMoreElements()) {
			String mapName = (String) mapNames.nextElement();
			Object mapValue = message.getObject(mapName);

			worker.log(mapName + "=" + (mapValue == null ? "null" : mapValue.getClass().getCanonicalName() + " " + mapValue));
		}
	}
}
