package nl.ns.obis.amqp.copymsgs;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Copies a bytes message, with its IDs, properties and every byte of its body, to a new message
 * of the destination session.
 */
public class ConvertMsgBytes2Bytes extends ConvertMsg {

    /**
     * Only the message's IDs and properties are copied by copyMessageAsBytesNoPayload; the body is
     * copied below.
     */
    @Override
  Message convertMessage(final Message inMessage, final Session outSession) throws JMSException {
        BytesMessage bytesMessage = (BytesMessage) inMessage;
        BytesMessage outMessage = copyMessageAsBytesNoPayload(inMessage, outSession);
        // The array has the full body length, so the single readBytes copies every byte. An empty
        // body gives an empty copy.
        byte[] body = new byte[(int) bytesMessage.getBodyLength()];
        // The body is read from its start, whatever was read before.
        bytesMessage.reset();
        bytesMessage.readBytes(body);
        outMessage.writeBytes(body);
        return outMessage;
    }
}
