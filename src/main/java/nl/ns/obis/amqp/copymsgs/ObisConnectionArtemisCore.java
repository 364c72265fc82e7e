/*
 * Connection type for the Artemis core JMS client: the factory is built directly from the broker
 * URL, and setting a destination does nothing.
 */
package nl.ns.obis.amqp.copymsgs;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;

public class ObisConnectionArtemisCore extends ObisConnection {
  
  
  @Override
  protected String getOrigDest(Message msg) throws JMSException {
    String origDest = msg.getJMSDestination().toString();
    // Drops the first 14 characters and the last character of the destination's string form.
    return origDest.substring(14, origDest.length() - 1);
  }
  
  
  
  @Override
  protected ConnectionFactory getConnectionFactory(String brokerUrl) {
    return new ActiveMQConnectionFactory(brokerUrl);
  }
  
  
  
  @Override
  protected void setDestination(Message message, String destination) {
    // ignored for connection type Artemis Core
  }
}
