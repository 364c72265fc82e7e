/*
 * Periodically publishes a JSON message to a topic for one configured publisher. initialize reads
 * the pub.<name> properties, fetches the named connection, builds a session, producer and one
 * reusable text message, and registers a stats object in the shared map. Each action fills that
 * message with the next sequence number, era, info and current time, sends it and records the
 * number in the stats.
 */
package nl.ns.obis.amqp.copymsgs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.json.simple.JSONObject;

public class TrackMsgsPublishWorker extends ObisWorker {
  
  
  String publisherName;
  
  private String pubPropPrefix;
  private String connectionNamePUB;
  private ObisConnection obisConnectionPUB;
  private Session sessPUB;
  private String pubAddress;
  private MessageProducer producer;
  
  /**
   * Starts at 1 and rises by one for each sent message.
   */
  private long seqNr;
  private String versionStr;
  /**
   * Fixed for the worker's lifetime: "era" followed by the startup time as yyyyMMdd'T'HHmmss, so a
   * restart gives a new era with numbering back at 1.
   */
  private String eraStr;
  private String infoStr;
  private TextMessage message;

  private int intervalInSeconds;
  private int msgPriority;
  private long msgTimeToLive;
  private int msgDeliveryMode;
  
  private TrackMsgsPublishStats publisherStats;
  /**
   * Keyed by publisher name; a duplicate name replaces the earlier stats object.
   */
  static HashMap<String,TrackMsgsPublishStats> allPublisherStats = new HashMap<>();
  
  

  @Override
  protected String getThreadName() {
    return getClass().getSimpleName() + "-" + publisherName;
  }
  
  
  
  private void initPropPrefixes() {
    pubPropPrefix = "pub." + publisherName;
  }
  
  
  
  private void initPubConnection() {
    connectionNamePUB = CopyMsgs.props.getS(pubPropPrefix + ".connection");
    log("connectionNrPUB=" + connectionNamePUB);
    obisConnectionPUB = ObisConnection.get(connectionNamePUB);
  }
  
  
  
  private void initPubSession() throws JMSException {
    sessPUB = obisConnectionPUB.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    log("sessPUB=" + sessPUB);
  }
  
  
  
  private void initPubAddress() {
    pubAddress = CopyMsgs.props.getS(pubPropPrefix + ".address");
    log("address=" + pubAddress);
  }
  
  
  
  private void initPubInterval() {
    // Defaults to 60; a value of 0 makes the ObisWorker loop publish without pausing.
    intervalInSeconds = CopyMsgs.props.getI(pubPropPrefix + ".intervalInSeconds", 60);
    log("intervalInSeconds=" + intervalInSeconds);
  }
  
  
  
  private void initPubPriority() {
    msgPriority = CopyMsgs.props.getI(pubPropPrefix + ".priority", Message.DEFAULT_PRIORITY);
    log("priority=" + msgPriority);
  }
  
  
  
  private void initPubTimeToLive() {
    // Milliseconds, defaulting to 60000.
    msgTimeToLive = CopyMsgs.props.getI(pubPropPrefix + ".timetolive", 60000);
    log("timeToLive=" + msgTimeToLive);
  }
  
  
  
  private void initPubDeliveryMode() {
    // Case is ignored, so "persistent" is accepted; any other value stops initialization with a
    // RuntimeException.
    String deliveryModeStr = CopyMsgs.props.getS(pubPropPrefix + ".deliverymode", "NON-PERSISTENT").toUpperCase();
    switch (deliveryModeStr) {
      case "PERSISTENT":
        msgDeliveryMode = DeliveryMode.PERSISTENT;
        break;
      case "NON-PERSISTENT":
        msgDeliveryMode = DeliveryMode.NON_PERSISTENT;
        break;
      default:
        throw new RuntimeException(pubPropPrefix + ".deliveryMode=" + deliveryModeStr
            + ", but only PERSISTENT and NON-PERSISTENT allowed");
    }
    log("deliveryMode=" + msgDeliveryMode);
  }
  
  
  
  private void initProducer() throws JMSException {
    Destination address = ObisConnection.getDestination(sessPUB, ObisEnumTypeDst.TOPIC, pubAddress);
    producer = sessPUB.createProducer(address);
  }
  
  
  
  private void msgPublish(int pDeliveryMode, int pPriority, long pTimeToLive) throws JMSException {
    producer.send(message, pDeliveryMode, pPriority, pTimeToLive);
    debug("published=" + message.getJMSDestination());
  }
  
  
  
  @Override
  protected void initialize() throws JMSException {
    // Order matters: the prefix feeds every key, the connection must exist before the session, and
    // the session and address must exist before the producer.
    initPropPrefixes();
    initPubConnection();
    initPubSession();
    initPubAddress();
    initPubInterval();
    initPubPriority();
    initPubTimeToLive();
    initPubDeliveryMode();
    initProducer();
    publisherStats = new TrackMsgsPublishStats();
    allPublisherStats.put(publisherName, publisherStats);
    message = sessPUB.createTextMessage();
    // Carries the publish address in the property that ObisConnectionQpidAmqp.getOrigDest reads.
    message.setStringProperty("subject", pubAddress);
    versionStr = "v2";
    Date startupDateTime = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    eraStr = "era" + sdf.format(startupDateTime);
    infoStr = CopyMsgs.props.getS(pubPropPrefix + ".info", "N/A");
    log("info=" + infoStr);
    seqNr = 1L;
    publisherStats.eraString = eraStr;
  }
  
  

  @Override
  protected int getIntervalInSeconds() {
    return intervalInSeconds;
  }
  
  

  @SuppressWarnings("unchecked")
  @Override
  protected void action() throws JMSException {
    JSONObject json = new JSONObject();
    json.put("seqNr", seqNr);
    json.put("version", versionStr);
    json.put("era", eraStr);
    json.put("info", infoStr);
    json.put("timestamp", System.currentTimeMillis());
    message.setText(json.toJSONString());
    msgPublish(msgDeliveryMode, msgPriority, msgTimeToLive);
    // The first call sends seqNr 1, records 1 and leaves seqNr at 2. A failed send throws before
    // this line, leaving both unchanged.
    publisherStats.lastSentSeqNr = seqNr;
    seqNr++;
  }

}
