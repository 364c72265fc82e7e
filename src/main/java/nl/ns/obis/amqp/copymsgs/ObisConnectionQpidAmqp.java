/*
 * Connection type for the Qpid JMS AMQP client, which carries a message's real destination in the
 * string property subject: getOrigDest reads it and setDestination writes it.
 */
package nl.ns.obis.amqp.copymsgs;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.apache.qpid.jms.message.JmsMessage;

public class ObisConnectionQpidAmqp extends ObisConnection {
  
  
  /**
   * Kept per connection instance, so the fallback warning appears at most once for each
   * connection.
   */
  boolean subjectWarningGiven = false;
  static final String subjectPropName = "subject";
  
  
  @Override
  protected String getOrigDest(Message msg) throws JMSException {
    // The cast requires a message from the Qpid client; any other type throws ClassCastException.
    JmsMessage jmsMessage = (JmsMessage) msg;
    String dest;
    
    if ((dest = jmsMessage.getStringProperty(subjectPropName)) != null)
      return dest;
    
    String ret = msg.getJMSDestination().toString();
    if (!subjectWarningGiven) {
      log("WARNING: the AMQP message should have a string property 'subject',"
          + " as the standard property may contain the name of the receiving wildcard: " + ret);
      subjectWarningGiven = true;
    }
    return ret;
  }
  
  
  
  @Override
  protected ConnectionFactory getConnectionFactory(String brokerUrl) {
    return new JmsConnectionFactory(brokerUrl);
  }
  
  
  
  @Override
  protected void setDestination(Message message, String destination) throws JMSException {
    JmsMessage jmsMessage = (JmsMessage) message;
    jmsMessage.setStringProperty(subjectPropName, destination);
  }
}
