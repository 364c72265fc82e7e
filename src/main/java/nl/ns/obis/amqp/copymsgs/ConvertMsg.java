package nl.ns.obis.amqp.copymsgs;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

@SuppressWarnings("unchecked")
public abstract class ConvertMsg {
  /**
   * Logs a warning tagged with the message's destination; if the destination cannot be read or
   * is not set yet, "unknown" is used so the warning is still written.
   */
  protected final static void warning(final Message msg, final String message) {
    String destination = "unknown";
    try {
       Destination jmsDestination = msg.getJMSDestination();
       if (jmsDestination != null)
         destination = jmsDestination.toString();
     } catch (JMSException ex ) {
       ; // ignore, destination stays "unknown"
     }
    ObisUtils.log("ConvertMsgs", "WARNING", "(for msg to " + destination + ") " + message);
  }

    /**
     * Copies correlation ID, message ID and every property, but not the body, nor priority,
     * delivery mode or expiration. A property whose name the destination's client refuses is left
     * off with a warning.
     */
    private static void copyMessageDetails(final Message inMessage, final Message outMessage) throws JMSException {

      outMessage.setJMSCorrelationID(inMessage.getJMSCorrelationID());
      outMessage.setJMSMessageID(inMessage.getJMSMessageID());


      // Properties are copied one by one as objects so each keeps its own type on the new message.
      Enumeration <String> enumeration = inMessage.getPropertyNames();
      while (enumeration.hasMoreElements()) {
        String propertyName = enumeration.nextElement();
        Object obj = inMessage.getObjectProperty(propertyName);
        try {
          outMessage.setObjectProperty(propertyName, obj);
        } catch (IllegalArgumentException | JMSRuntimeException ex) {
          warning(inMessage, "property " + propertyName + " is refused by the destination's client, left off: " + ex.getMessage());
        }
      }

    }

    /**
     * Creates an empty message on the destination session carrying the source message's IDs and
     * properties; the caller fills in the body.
     */
    static TextMessage copyMessageAsTextNoPayload(final Message inMessage, final Session outSession) throws JMSException {
      TextMessage outMessage = outSession.createTextMessage();
      copyMessageDetails(inMessage, outMessage);
      return outMessage;
    }
    static BytesMessage copyMessageAsBytesNoPayload(final Message inMessage, final Session outSession) throws JMSException {
      BytesMessage outMessage = outSession.createBytesMessage();
      copyMessageDetails(inMessage, outMessage);
      return outMessage;
    }
    static MapMessage copyMessageAsMapNoPayload(final Message inMessage, final Session outSession) throws JMSException {
      MapMessage outMessage = outSession.createMapMessage();
      copyMessageDetails(inMessage, outMessage);
      return outMessage;
    }

    /**
     * Returns the message to forward, or null to drop it; callers stop processing on null.
     */
    abstract Message convertMessage(final Message inMessage, final Session outSession) throws JMSException;
}
