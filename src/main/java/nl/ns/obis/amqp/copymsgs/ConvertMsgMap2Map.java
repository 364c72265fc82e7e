package nl.ns.obis.amqp.copymsgs;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Copies a map message, with its IDs, properties and every map entry, to a new message of the
 * destination session.
 */
@SuppressWarnings("unchecked")
public class ConvertMsgMap2Map extends ConvertMsg {

    /**
     * Entries are copied one at a time below. An empty map gives a copy with no entries.
     */
    @Override
  Message convertMessage(final Message inMessage, final Session outSession) throws JMSException {
        MapMessage mapMessage = (MapMessage) inMessage;
        MapMessage outMessage = copyMessageAsMapNoPayload(inMessage, outSession);
        // Entries are copied as objects, so each keeps its own type on the new message.
        Enumeration<String> mapNames = mapMessage.getMapNames();
        // Each name is set once, so the order getMapNames gives does not matter.
        while (mapNames.hasMoreElements()) {
          String mapName = mapNames.nextElement();
          outMessage.setObject(mapName, mapMessage.getObject(mapName));
        }
        return outMessage;
    }
}
