/*
 * Copies each message from a configured source to a destination whose name is derived from the
 * message's original address, using properties under gen., src. and dst. plus the copy name.
 * initialize reads these settings in a fixed order, opens the sessions (one shared session when
 * both sides name the same connection) and creates the consumer. Each action call receives one
 * message, rewrites its address, refuses copies onto itself, clones and converts it, throttles,
 * sends it through a producer cached per destination name, then commits or acknowledges.
 */
package nl.ns.obis.amqp.copymsgs;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.qpid.jms.message.JmsMessage;

@SuppressWarnings("unchecked")
public class CopyMsgsCopyWorker extends ObisWorker {

  String                      copyName;
  
  /**
   * threadNr and threadCount only affect the thread name; with count 2 and nr 1 the name ends in
   * "-thread1".
   */
  int                         threadNr;
  int                         threadCount;
 
  private String              genPropPrefix;
  private String              srcPropPrefix;
  private String              dstPropPrefix;
  
  private String              connectionNameSRC;
  private ObisConnection      obisConnectionSRC;
  
  private String              connectionNameDST;
  private ObisConnection      obisConnectionDST;
  
  /**
   * Holds either Session.SESSION_TRANSACTED or Session.CLIENT_ACKNOWLEDGE. It picks both the
   * session mode and whether msgCommit commits or acknowledges.
   */
  private int                 transactional;
  private Session             sessSRC;
  private Session             sessDST;
  private String              srcDestination;
  
  private String              srcPrefix;
  private String              dstPrefix;
  
  private ObisEnumTypeSrc     typeSRC;
  private ObisEnumTypeDst     typeDST;
  
  private MessageConsumer     consumer;
  
  /**
   * Marker for "keep the source lifetime". It lies outside the int range, so a value from
   * Integer.parseInt can never equal it.
   */
  private final static long   TIMETOLIVE_USE_ORIGINAL = 753487648756L;
  private long                timeToLive;
  
  private ObisEnumDeliveryMode deliveryMode;
  
  /**
   * Marker for "keep the source priority"; msgGetNewPriority compares against it.
   */
  private final static int    PRIORITY_USE_ORIGINAL = 65467;
  private int                 priority;
  
  /**
   * Cache keyed by the translated destination name. Nothing in this class removes entries, so it
   * holds one producer per distinct name seen.
   */
  private Map<String, MessageProducer> producers;
  
  private Pattern              srcPrefixPattern;
  
  /**
   * Converters run in the order they are listed in the configuration, each receiving the previous
   * one's output.
   */
  private List <ConvertMsg>         msgConverters = new Vector<ConvertMsg>();
  
  private int                 nrReceivedMessages = 0;
  /**
   * Starts at 0, so the first message always passes the minimum interval check. It is updated only
   * after a successful send.
   */
  private long                lastMessageSend = 0; 
  private long                minimumSendIntervalMs = 0; 
  private boolean             minimumSendIntervalWarningDone = false; 
  private boolean             testCommands;
  
  // ThreadName is used to name threads, also threads which have not been started.
  @Override
  public String getThreadName() {
    String threadName = this.getClass().getSimpleName() + "-" + copyName;
    if (threadCount > 1)
      threadName += "-thread" + threadNr;
    return threadName;
  }
  private void initPropPrefixes() {
    // For copy name "x" this gives keys such as "gen.x.transactional", "src.x.destination" and
    // "dst.x.prefix".
    genPropPrefix = "gen." + copyName;
    srcPropPrefix = "src." + copyName;
    dstPropPrefix = "dst." + copyName;
  }
  private void initSrcConnection() {
    connectionNameSRC  = CopyMsgs.props.getS(srcPropPrefix + ".connection");
    log("connectionNrSRC=" + connectionNameSRC);
    obisConnectionSRC = ObisConnection.get(connectionNameSRC);
  }
  private void initDstConnection() {
    connectionNameDST  = CopyMsgs.props.getS(dstPropPrefix + ".connection");
    log("connectionNrDST=" + connectionNameDST);
    obisConnectionDST = ObisConnection.get(connectionNameDST);
   }

  private void initGenTransactional() {
    // toUpperCase makes the setting case-insensitive; valueOf throws for a name the enum lacks,
    // before the switch is reached.
    String transactionalStr  = CopyMsgs.props.getS(genPropPrefix + ".transactional", "DEFAULT").toUpperCase();
    ObisEnumTransactional transactionalEnum = ObisEnumTransactional.valueOf(transactionalStr);
    switch (transactionalEnum) {
      case TRUE:
        transactional = Session.SESSION_TRANSACTED;
        break;
      case FALSE:
        transactional = Session.CLIENT_ACKNOWLEDGE;
        break;
      case DEFAULT:
        // DEFAULT gives a transacted session only when both sides use the same connection.
        transactional  = connectionNameSRC.equals(connectionNameDST) ?
            Session.SESSION_TRANSACTED : 
              Session.CLIENT_ACKNOWLEDGE; 
        break;
      default: 
        throw new RuntimeException("transactional=" + transactionalStr + ", but only TRUE, FALSE and DEFAULT allowed");
    }
    switch (transactional) {
      case Session.SESSION_TRANSACTED:
        log("transactional=" + transactional + " (SESSION_TRANSACTED)");
        break;
      case Session.CLIENT_ACKNOWLEDGE:
        log("transactional=" + transactional + " (CLIENT_ACKNOWLEDGE)");
        break;
      default:
        log("transactional=" + transactional + " (unknown)");
    }
  }
  
  private void initSrcSession() throws JMSException {
    // The first argument is true only for SESSION_TRANSACTED; otherwise a non-transacted
    // CLIENT_ACKNOWLEDGE session is made.
    sessSRC = obisConnectionSRC.connection.createSession(transactional == Session.SESSION_TRANSACTED, transactional);
    log("sessSRC=" + sessSRC);
  }
  private void initDstSession() throws JMSException {
    // Same test as for the default transaction mode: one shared session lets a single commit
    // cover both receive and send.
    if (connectionNameDST.equals(connectionNameSRC)) 
      sessDST = sessSRC;
    else
      sessDST = obisConnectionDST.connection.createSession(transactional == Session.SESSION_TRANSACTED, transactional);
    // When the session is shared, one commit in msgCommit covers both the receive and the send.
    log("sessDST=" + sessDST);
  }
  private void initSrcDestination() {
    srcDestination  = CopyMsgs.props.getS(srcPropPrefix + ".destination");
    log(srcPropPrefix + ".destination=" + srcDestination);
  }
  private void initSrcPrefix() {
    // An empty prefix compiles to the pattern "^", which matches at the start, so dstPrefix is
    // then simply put in front of every name.
    srcPrefix  = CopyMsgs.props.getS(srcPropPrefix + ".prefix", "");
    log(srcPropPrefix + ".prefix=" + srcPrefix);
  }
  private void initDstPrefix() {
    dstPrefix  = CopyMsgs.props.getS(dstPropPrefix + ".prefix", "");
    log(dstPropPrefix + ".prefix=" + dstPrefix);
  }
  
  private void initSrcType() {
    // Matched case-sensitively, unlike the settings that are uppercased first.
    String typeSrcStr  = CopyMsgs.props.getS(srcPropPrefix + ".type");
    switch (typeSrcStr) {
      case "QUEUE"          : typeSRC = ObisEnumTypeSrc.QUEUE;                   break;
      case "DURABLE-TOPIC"  : typeSRC = ObisEnumTypeSrc.DURABLE_TOPIC;          break;
      case "NON-DURABLE-TOPIC": typeSRC = ObisEnumTypeSrc.NON_DURABLE_TOPIC;    break;
      default: 
        throw new RuntimeException("typeSRC=" + typeSRC + ", but only QUEUE, DURABLE-TOPIC and NON-DURABLE-TOPIC allowed");
    }
    log("typeSRC=" + typeSRC);
  }
  
  private void initDstType() {
    String typeDstStr  = CopyMsgs.props.getS(dstPropPrefix + ".type");
    switch (typeDstStr) {
      case "QUEUE": 
        typeDST = ObisEnumTypeDst.QUEUE;  
        break;
      case "TOPIC": 
        typeDST = ObisEnumTypeDst.TOPIC;
        break;
      default:
        throw new RuntimeException("typeDST=" + typeDST + ", but only QUEUE and TOPIC allowed");
    }
    log("typeDST=" + typeDST);
  }
  
  private void initDstTimeToLive() {
    // Any value other than ORIGINAL must parse as an int of milliseconds; otherwise
    // Integer.parseInt throws NumberFormatException.
    String timeToLiveStr = CopyMsgs.props.getS(dstPropPrefix + ".timetolive", "ORIGINAL").toUpperCase();
    switch(timeToLiveStr) {
      case "ORIGINAL": 
         timeToLive = TIMETOLIVE_USE_ORIGINAL;
         break;
      default:
         timeToLive = Integer.parseInt(timeToLiveStr);
         break;    
    }
    
    log("timeToLive=" + timeToLiveStr);
  }
  
  private void initGenTestCommands() {
    // Off unless set, so that a sender on the source cannot stop the service with a test command.
    testCommands = Boolean.parseBoolean(CopyMsgs.props.getS(genPropPrefix + ".testcommands", "false"));
    log("testCommands=" + testCommands);
  }
  
  private void initDstMinimumSendInterval() {
    String minimumSendIntervalMsStr = CopyMsgs.props.getS(dstPropPrefix + ".minimumsendintervalms", "0");
    // The default of 0 turns throttling off in action.
    minimumSendIntervalMs = Integer.parseInt(minimumSendIntervalMsStr);
    log("minimumSendIntervalMs=" + minimumSendIntervalMs + " (ms)");
  }
  
  private void initDstDeliveryMode() {
    String deliveryModeStr  = CopyMsgs.props.getS(dstPropPrefix + ".deliverymode", "ORIGINAL").toUpperCase();
    switch (deliveryModeStr) {
      case "ORIGINAL"     : 
        deliveryMode = ObisEnumDeliveryMode.ORIGINAL;      
        break;
      case "PERSISTENT"    :
        deliveryMode = ObisEnumDeliveryMode.PERSISTENT;    
        break;
      case "NON-PERSISTENT": 
        deliveryMode = ObisEnumDeliveryMode.NON_PERSISTENT;     
        break;
      default:
        throw new RuntimeException(deliveryMode + ".deliveryMode=" + deliveryMode + ", but only DEFAULT, PERSISTENT and NON-PERSISTENT allowed");
    }
    log("deliveryMode=" + deliveryMode);
  }
  
  private void initDstPriority() {
    // DEFAULT means Message.DEFAULT_PRIORITY (4); any other value must parse as an int.
    String priorityStr  = CopyMsgs.props.getS(dstPropPrefix + ".priority", "ORIGINAL").toUpperCase();
    switch (priorityStr) {
      case "ORIGINAL": 
        priority = PRIORITY_USE_ORIGINAL; 
        break;
      case "DEFAULT":
        priority = Message.DEFAULT_PRIORITY;
        break;
      default:
        priority = Integer.parseInt(priorityStr);
        break;    
    }
    log("priority=" + priorityStr);
  }
  private void initDstConverters() {
    String msgConvertersStr  = CopyMsgs.props.getS(dstPropPrefix + ".converters", "");

    // Splitting on commas and skipping empty names makes an empty setting or "A,,B" safe. Spaces
    // are not trimmed, so " B" is looked up with its space.
    String [] msgConverterNamesArr = msgConvertersStr.split(",");
    for (String msgConverterName:msgConverterNamesArr) {
      if (msgConverterName == null || msgConverterName.length() == 0)
        continue;
      // The name is appended to ConvertMsg's full class name, so "AddHdrMaterieelNummer" loads
      // ConvertMsgAddHdrMaterieelNummer from this package. The class needs a public no-argument
      // constructor.
      String className = ConvertMsg.class.getName() + msgConverterName;
      try {
        Class <? extends ConvertMsg> msgConverterClass = (Class<? extends ConvertMsg>) Class.forName(className);

        Constructor <? extends ConvertMsg> msgConverterConstructor = msgConverterClass.getConstructor();
        
        ConvertMsg msgConverter = msgConverterConstructor.newInstance();
        msgConverters.add(msgConverter);
        log("added msg-converter: " + msgConverter.getClass().getSimpleName());

      } catch (Exception ex) {
        error("exception in CopyMsgsCopyWorker.initDstConverters", ex);
        // A converter that cannot be loaded or built stops the whole process with exit code 1, not
        // just this worker.
        System.exit(1);
      }      
   }

  }
  
  private void initConsumer() throws JMSException {
    Destination consumerDest;
    
    log("addressName=" + srcDestination);
    // The durable subscription name is fixed per copy name, so a restarted worker picks up the
    // same subscription.
    String subscriberID = "copymsgs-" + copyName;
    log("subscriberID=" + subscriberID);
    
    consumerDest = ObisConnection.getDestination(sessSRC, typeSRC, srcDestination); 
    log("consumerDest=" + consumerDest);
    
    // A null selector lets every message through.
    String selector = CopyMsgs.props.getS(srcPropPrefix + ".selector", null);
    if (selector != null)
      log("selector=" + selector);
    
    switch (typeSRC) {
      case QUEUE:
        consumer = sessSRC.createConsumer (consumerDest, selector);
        break;
      case NON_DURABLE_TOPIC:
        consumer = sessSRC.createConsumer (consumerDest, selector);
        break;
      case DURABLE_TOPIC:
        // The false argument is noLocal, so messages sent over the same connection are still
        // received.
        consumer = sessSRC.createDurableSubscriber((Topic)consumerDest, subscriberID, selector, false);
        break;
      default:
        throw new RuntimeException("typeSRC=" + typeSRC);
      
    }
    log("consumer=" + consumer);
  }
  private void initProducers() {
    producers = new Hashtable<>();
  }

  @Override
  protected void initialize() throws JMSException {
    initPropPrefixes();
    initSrcConnection();
    initDstConnection();
    initGenTransactional();
    initSrcSession();
    initDstSession();
    initSrcDestination();
    initSrcPrefix();
    initDstPrefix();
    initSrcType();
    initDstType();

    initDstMinimumSendInterval();
    initDstConverters();
    initDstTimeToLive();
    initDstDeliveryMode();
    initDstPriority();
    initGenTestCommands();
    
    initConsumer();
    initProducers();
    // Dots are matched literally and each "*" matches one dot-free segment, anchored at the start.
    // For example, "a.*." becomes "^a[.][^.]*[.]"; "a.b.c" with dstPrefix "x." turns into "x.c".
    srcPrefixPattern = Pattern.compile("^" + srcPrefix.replace(".", "[.]").replace("*", "[^.]*")); 
  }
  
  private Message msgReceive() throws JMSException {
    // receive() blocks without a timeout, so null only comes back when the consumer is closed.
    Message message = consumer.receive();
    if (message == null)
      throw new RuntimeException("No message was read, broker probably disconnected us");
    
    // A count above 1 marks a redelivery, for example after a rollback or a crash before commit.
    int JMSXDeliveryCount = message.getIntProperty("JMSXDeliveryCount");
    if (JMSXDeliveryCount > 1)
      log("JMSXDeliveryCount is " + JMSXDeliveryCount);
    return message;
  }
  
  // Replaces the source prefix and fills in [[header]] placeholders from the message properties
  private String msgNewDest(final Message msg, final String origDest) {

    // dstPrefix is used as a regex replacement string, so "$" and "\" in it have replacement
    // meaning. A name that does not match the pattern is left unchanged.
    String newDest = srcPrefixPattern.matcher(origDest).replaceFirst(dstPrefix);
    
    // Example: "x.[[Loc]].y" with property Loc="ut" gives "x.ut.y"; if Loc is missing it gives
    // "x..y". A "[[" with no closing "]]" stays as literal text.
    int p1 = 0;
    for (;;) {
      p1 = newDest.indexOf("[[", p1);
      if (p1 < 0)
        break;
      int p2 = newDest.indexOf("]]", p1);
      if (p2 < 0)
        break;
      String hdrName = newDest.substring(p1 + 2, p2);
      String replacementStr;
      try {
        replacementStr = msg.getStringProperty(hdrName);
        if(replacementStr == null) replacementStr = ""; 
      } catch (JMSException ex) {
        log("getStringProperty(" + hdrName + "): " + ex.toString()); 
        // On a property read error the name is returned as substituted so far.
        return newDest;
      }
      newDest = newDest.substring(0, p1) + replacementStr + newDest.substring(p2+2);            
    }
    return newDest;
  }
  
  private MessageProducer msgGetProducer(final String newDest) throws JMSException {
    MessageProducer producer = producers.get(newDest);
    if (producer == null) {
      log("no producer yet for '" + newDest + "', creating it");
      // Created on sessDST, so with a shared session the send joins the receive's transaction.
      Destination dest = ObisConnection.getDestination(sessDST, typeDST, newDest);
      producer = sessDST.createProducer(dest);
      producers.put(newDest, producer);
    }
    return producer;
  }
  
  private boolean isMsgEndlessLoopProtectionFailure(final String origDest, final String newDest) throws JMSException {

    // The send is refused only when the name did not change and both sides share one session,
    // because the copy would land on the source being read.
    if (newDest.compareTo(origDest) != 0) // all ok, dest has been changed
      return false;
    if (sessSRC != sessDST) // all ok, no endless loop possible when different sessions
      return false;

    if (transactional == Session.SESSION_TRANSACTED) {
      warning("address [" + origDest + "] was not translated, refusing to publish, rollback");
      // The rollback makes the message available for redelivery. With CLIENT_ACKNOWLEDGE the
      // message is simply left unacknowledged. Either way action returns without sending.
      sessSRC.rollback();
    } else {
      warning("address [" + origDest + "] was not translated, refusing to publish, transactions disabled, so no rollback");
    }
    return true;
  }
  
  private int msgGetNewDeliveryMode(final Message message) throws JMSException {
    int  originalDeliveryMode  = message.getJMSDeliveryMode();
    int newDeliveryMode;
    // ORIGINAL falls through to default and keeps the source message's mode.
    switch (deliveryMode) {
      case NON_PERSISTENT:
        newDeliveryMode = DeliveryMode.NON_PERSISTENT;
        break;
      case PERSISTENT:
        newDeliveryMode = DeliveryMode.PERSISTENT;
        break;
      default:
        newDeliveryMode = originalDeliveryMode;
    }        
    return newDeliveryMode;
  }
  
  private int msgGetNewPriority(final Message message) throws JMSException {
    int  originalPriority  = message.getJMSPriority();
    int newPriority;
    switch (priority) {
      case PRIORITY_USE_ORIGINAL:
        newPriority = originalPriority;
        break;
      default:
        newPriority = priority;
        break;
    }        
    return newPriority;
  }
  
  private long msgGetNewTimeToLive(final Message message) throws JMSException {
    long originalExpirationTime = message.getJMSExpiration();
    if (timeToLive != TIMETOLIVE_USE_ORIGINAL) {
      return timeToLive;
    }
    // A JMSExpiration of 0 means the message never expires, and a time to live of 0 keeps it that
    // way.
    if (originalExpirationTime == 0) { 
      return 0;
    }
    // Sends only the remaining lifetime; an already passed expiration gives 1 ms, so that the copy
    // expires too instead of living forever.
    return Math.max(1, originalExpirationTime - System.currentTimeMillis());
  }
  
  private void msgProduce(final Message message, final MessageProducer producer,
      final int newDeliveryMode,
      final int newPriority,
      final long newTimeToLive) throws JMSException {
      producer.send(message, newDeliveryMode, newPriority, newTimeToLive);
      debug("sent=" + message.getJMSDestination()); 
   }
  
  private void msgCommit(final Message message) throws JMSException {
    // In CLIENT_ACKNOWLEDGE mode, acknowledge covers every message consumed so far on the source
    // session.
    if (transactional == Session.CLIENT_ACKNOWLEDGE) {
      message.acknowledge();
    } else {
      // The destination is committed first. A failure between the two commits can then cause a
      // second copy on redelivery, rather than a lost message.
      sessDST.commit();
      if (sessSRC != sessDST)
        sessSRC.commit();
      debug("committed");
    }    
  }
  
  /**
   * Shared by all workers in the process; they hold no per-message state.
   */
  static ConvertMsgText2Text convertMsgText2Text = new ConvertMsgText2Text();
  static ConvertMsgBytes2Bytes convertMsgBytes2Bytes = new ConvertMsgBytes2Bytes();
  static ConvertMsgMap2Map convertMsgMap2Map = new ConvertMsgMap2Map();
  /**
   * Returns the received message itself when it can be sent as is. Otherwise it returns a new
   * message of the same body type built on sessDST, or null when the body is not text, bytes or
   * map.
   */
  Message getMessageClone(final Message inMessage) throws JMSException {

    // if both the same, then no conversion; a received Qpid message gets writable properties, and a
    // received Artemis message, whose properties stay read-only, is copied when converters follow
    if (sessSRC.getClass() == sessDST.getClass()) {
      if (inMessage instanceof JmsMessage)
        ((JmsMessage) inMessage).setReadOnlyProperties(false);
      // Returning the received object means the converters and setDestination in action change
      // that object directly.
      if (inMessage instanceof JmsMessage || msgConverters.isEmpty())
        return inMessage;
    }
    
    if (inMessage instanceof TextMessage) {
      return convertMsgText2Text.convertMessage(inMessage, sessDST);
    }

    // bytes
    if (inMessage instanceof BytesMessage) {
      return convertMsgBytes2Bytes.convertMessage(inMessage, sessDST);
    }
    
    // map
    if (inMessage instanceof MapMessage) {
      return convertMsgMap2Map.convertMessage(inMessage,  sessDST);
    }
    
    return null;
  }

  @Override
  protected void action() throws JMSException {
    Message inMessage = msgReceive();
    // One timestamp per message, used both for the interval check and for lastMessageSend.
    now = System.currentTimeMillis();
    
    // For testing, only with gen.<copyName>.testcommands=true
    if (testCommands && nrReceivedMessages > 0 && "crash".equals(inMessage.getStringProperty("OBISTESTCOMMAND"))) {
      warning("'OBISTESTCOMMAND=crash' received, bailing out with maximum force!");
      System.exit(2);
    }
    
    nrReceivedMessages++;
        
    // Mode, priority and time to live below are read from inMessage, because ConvertMsg copies do
    // not carry those header fields.
    String origDest = obisConnectionSRC.getOrigDest(inMessage);
    String newDest = msgNewDest(inMessage, origDest);

    if (isMsgEndlessLoopProtectionFailure(origDest, newDest))
        return;
    
    Message outMessage = getMessageClone(inMessage);
    if (outMessage == null) {
      warning("inMessage is of type " + inMessage.getClass().getSimpleName() + ", not forwarding");
      // Committing or acknowledging an unforwarded message removes it from the source instead of
      // leaving it for redelivery.
      msgCommit(inMessage);
      return;
    }
    
    for (ConvertMsg msgConverter:msgConverters) {
      outMessage = msgConverter.convertMessage(outMessage, sessDST);
      if (outMessage == null) {
      warning("message did not survive converter " + msgConverter.getClass().getSimpleName() + ", not forwarding");
      msgCommit(inMessage);
      return;
      }
      
    }
    
    // Example: with 1000 ms and the last send at 10000, a message at 10500 is dropped. The warning
    // is written only once per worker, because the flag is never reset.
    if (minimumSendIntervalMs > 0 && now < (lastMessageSend + minimumSendIntervalMs)) {
      if (!minimumSendIntervalWarningDone) {
          warning("message appeared too quick since the previous one, minimum is " + minimumSendIntervalMs + "ms, not forwarding");
          minimumSendIntervalWarningDone = true;
      }
      msgCommit(inMessage);
      return;
    }

    // Set after the converters, so it applies to the final outgoing object.
    obisConnectionDST.setDestination(outMessage, newDest);

    MessageProducer producer = msgGetProducer(newDest);
    
    int  newDeliveryMode  = msgGetNewDeliveryMode(inMessage);

    int newPriority = msgGetNewPriority(inMessage);
    
    long newTimeToLive = msgGetNewTimeToLive(inMessage);
  
    msgProduce(outMessage, producer, 
        newDeliveryMode, 
        newPriority,
        newTimeToLive);
    
    // Committed only after the send has returned, so a failed send leaves the source message
    // unconfirmed.
    msgCommit(inMessage); 

    // Only forwarded messages are counted, keyed by copy name and the translated destination.
    KetenMonitoringWorkerCopyMsgs.addOne(copyName, newDest);
    lastMessageSend = now;
  }

}
