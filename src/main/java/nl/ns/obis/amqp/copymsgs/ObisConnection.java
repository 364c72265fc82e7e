/*
 * Builds and keeps the named JMS connections the program uses, with one subclass per broker client
 * type. initConnections reads the connection name list and has makeConnection pick a subclass by
 * reflection, create its factory and connection with the configured credentials, and store it by
 * name. It starts the connections only after all have been created. Workers later fetch
 * connections by name with get, which works only after initConnections has filled the static map.
 */
package nl.ns.obis.amqp.copymsgs;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public abstract class ObisConnection {
  
  ConnectionFactory connectionFactory;
  Connection connection;
  /**
   * Must be set before log is called, because every log line is tagged with it.
   */
  String connectionName;
  
  /**
   * Filled only by initConnections and null until then, so calling get earlier throws a
   * NullPointerException.
   */
  private static Map<String, ObisConnection> obisConnections;
  
  
  
  /**
   * An unknown name throws a RuntimeException instead of returning null.
   */
  public static ObisConnection get(String connectionName) {
    ObisConnection obisConnection = obisConnections.get(connectionName);
    if (obisConnection == null)
      throw new RuntimeException("No such connection: " + connectionName);
    return obisConnection;
  }
  
  
  
  /**
   * Determines the original destination address of an AMQP/JMS message.
   * <br> The standard JMSDestination value may contain the name of the receiving wildcard instead of the real
   *      destination address, so the message may have to provide its own information about the original
   *      destination address.
   */
  protected abstract String getOrigDest(Message msg) throws JMSException;
  
  
  
  private static ObisConnection makeConnection(String pConnectionName, String pPrefix)
      throws JMSException, ClassNotFoundException, InstantiationException, IllegalAccessException,
      NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
    // The type property picks the subclass by suffix: for example, type QpidAmqp loads
    // ObisConnectionQpidAmqp. The class must be in this package and have a no-argument
    // constructor, otherwise a reflection exception propagates.
    String connectionTypeStr = CopyMsgs.props.getS(pPrefix + ".type");
    String className = "ObisConnection" + connectionTypeStr;
    @SuppressWarnings("unchecked")
    Class<? extends ObisConnection> connectionClass = (Class<? extends ObisConnection>) Class.forName("nl.ns.obis.amqp.copymsgs." + className);
    Constructor<? extends ObisConnection> constructor = connectionClass.getDeclaredConstructor();
    ObisConnection obisConnection = constructor.newInstance();
    // Set first, because every following log call prefixes its output with this name.
    obisConnection.connectionName = pConnectionName;
    String brokerurl = CopyMsgs.props.getS(pPrefix + ".brokerurl");
    // Masks password parameters before logging: ...?password=abc&x=1 becomes
    // ...?password=********&x=1. Only the text up to the next & is hidden.
    obisConnection.log("brokerurl=" + brokerurl.replaceAll("([Pp]assword)=[^&]*", "$1=********"));
    obisConnection.connectionFactory = obisConnection.getConnectionFactory(brokerurl);
    obisConnection.log("connectionFactory=" + obisConnection.connectionFactory);
    String username = CopyMsgs.props.getS(pPrefix + ".username");
    obisConnection.log("username=" + username);
    String password = CopyMsgs.props.getS(pPrefix + ".password");
    obisConnection.log("password=********");
    obisConnection.connection = obisConnection.connectionFactory.createConnection(username, password);
    obisConnection.log("connection=" + obisConnection.connection);
    // The client ID is optional, and its CONFIGNAME and RANDOMID placeholders are replaced by
    // CopyMsgs.CONFIG and CopyMsgs.uniqueStr.
    String clientId = CopyMsgs.props.getS(pPrefix + ".clientid", null);
    if (clientId != null) {
      clientId = clientId.replace("CONFIGNAME", CopyMsgs.CONFIG);
      clientId = clientId.replace("RANDOMID", CopyMsgs.uniqueStr);
      obisConnection.log("clientID=" + clientId);
      // JMS requires the client ID to be set before the connection is otherwise used, so this
      // happens before initConnections starts it.
      obisConnection.connection.setClientID(clientId);
    }
    return obisConnection;
  }
  
  
  
  static void initConnections()
      throws JMSException, ClassNotFoundException, InstantiationException, IllegalAccessException,
      NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
    // A missing connectionNameList key throws, while an empty value creates no connections.
    List<String> connectionNameList = CopyMsgs.props.getL("connectionNameList");
    obisConnections = new HashMap<>();
    ObisUtils.log("main", "INFO", "creating connections");
    for (String connName : connectionNameList) {
      ObisConnection obisConnection = makeConnection(connName, "conn." + connName);
      obisConnection.log("conn=" + obisConnection);
      // A duplicate name replaces the earlier entry, so only the later connection is started
      // below.
      obisConnections.put(connName, obisConnection);
    }
    ObisUtils.log("main", "INFO", "created connections");
    ObisUtils.log("main", "INFO", "starting connections");
    // Starting begins only after every creation succeeded. If one creation fails, the exception
    // propagates and no connection is started.
    for (ObisConnection obisConnection : obisConnections.values()) {
      obisConnection.connection.start();
      obisConnection.log("started connection");
    }
    ObisUtils.log("main", "INFO", "started connections");
  }
  
  
  
  protected abstract ConnectionFactory getConnectionFactory(String brokerUrl);
  
  
  
  /**
   * Both topic source types give a topic, so durability is not decided here. Values not listed
   * give null.
   */
  protected static Destination getDestination(Session session, ObisEnumTypeSrc typeSrc, String address)
      throws JMSException {
    switch (typeSrc) {
      case DURABLE_TOPIC:
      case NON_DURABLE_TOPIC:
        return session.createTopic(address);
      case QUEUE:
        return session.createQueue(address);
      default:
        return null;  // just to keep the compiler happy
    }
  }
  
  
  
  protected static Destination getDestination(Session session, ObisEnumTypeDst typeDst, String address)
      throws JMSException {
    switch (typeDst) {
      case TOPIC:
        return session.createTopic(address);
      case QUEUE:
        return session.createQueue(address);
      default:
        return null;  // just to keep the compiler happy
    }
  }
  
  
  
  protected void log(String s) {
    ObisUtils.log("conn-" + connectionName, "INFO", s);
  }
  
  
  
  /**
   * Put a new destination into a JMS message. You can safely ignore the message if the new destination is equal
   * to the original destination.
   */
  protected abstract void setDestination(Message message, String destination) throws JMSException;
  
}
