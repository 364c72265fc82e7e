package nl.ns.obis.amqp.copymsgs;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Copies a text message, with its IDs, properties and text, to a new message of the destination
 * session.
 */
public class ConvertMsgText2Text extends ConvertMsg {

    @Override
  Message convertMessage(final Message inMessage, final Session outSession) throws JMSException {
        TextMessage outMessage = copyMessageAsTextNoPayload(inMessage, outSession);
        // The cast throws ClassCastException if this converter is given a message that is not a
        // text message.
        outMessage.setText(((TextMessage) inMessage).getText());
        return outMessage;
    }
}
