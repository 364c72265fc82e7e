/*
 * Subscribes to one non-durable topic, reads JSON tracking messages from it and keeps statistics
 * per original destination on sequence order, era changes and delivery delay. initialize builds
 * the property prefix, connection, session, address and consumer in that order, and action then
 * handles one message per call. Each call blocks for a message, parses it, and updates that
 * destination's entry in a static map. All subscriber threads share the map, and it drops its
 * oldest destination once it grows past a limit.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TrackMsgsSubscribeWorker extends ObisWorker
{

    /** the name identifying this subscriber */
    String subscriberName;

    // configuration properties and parsed values
    private String subPropPrefix;
    private String connectionNameSUB;
    /**
     * Used to create the session and, in action, to find each message's original destination.
     */
    private ObisConnection obisConnectionSUB;

    // runtime
    private Session sessSUB;
    private String subAddress;

    /**
     * Stays null until initConsumer runs, so msgReceive must not be called before initialize.
     */
    private MessageConsumer consumer;

    /** holds for each received destination (long form) its statistics */
    static LinkedHashMap<String, TrackMsgsSubscribeStats> allSubscriberStats = new LinkedHashMap<String, TrackMsgsSubscribeStats>() {
        // LinkedHashMap calls this after each put; the map keeps insertion order, so the eldest
        // entry is the destination seen first. With a four-digit OBIS_RSU_NR the 11th new
        // destination evicts the first, and that destination starts with fresh statistics if it
        // shows up again.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, TrackMsgsSubscribeStats> eldest) {
            int maxSize;
            // TBD this is a rather unfortunate case of using static knowledge of an outside variable
            if (OBIS_RSU_NR != null && OBIS_RSU_NR.matches("^[0-9]{4}$")) {
                // with a four digit RSU number configured, keep data for only a few destinations
                maxSize = 10;
            } else {
                maxSize = 2000;
            }
            return size() > maxSize;
        }
    };

    @Override
    protected String getThreadName()
    {
        // For subscriber "a" this gives "TrackMsgsSubscribeWorker-a".
        return getClass().getSimpleName() + "-" + subscriberName;
    }


    private void initPropPrefixes()
    {
        // For subscriber "x" the keys read later are "sub.x.connection" and "sub.x.address", so
        // this must run before those lookups.
        subPropPrefix = "sub." + subscriberName;
    }

    private void initSubConnection()
    {
        connectionNameSUB = CopyMsgs.props.getS(subPropPrefix + ".connection");
        log("connectionNrSUB=" + connectionNameSUB);
        obisConnectionSUB = ObisConnection.get(connectionNameSUB);
    }

    private void initSubSession() throws JMSException
    {
        // Non-transacted with auto-acknowledge: a message is acknowledged on receipt, so one
        // dropped for bad content is not redelivered.
        sessSUB = obisConnectionSUB.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        log("sessSUB=" + sessSUB);
    }

    private void initSubAddress()
    {
        subAddress = CopyMsgs.props.getS(subPropPrefix + ".address");
        log("address=" + subAddress);
    }

    private void initConsumer() throws JMSException
    {
        String subscriberID = "trackmsgs-" + subscriberName;
        log("subscriberID=" + subscriberID);

        // Being non-durable, the consumer sees only messages published while it is connected.
        Topic consumerDest = (Topic)ObisConnection.getDestination(sessSUB, ObisEnumTypeSrc.NON_DURABLE_TOPIC, subAddress);
        log("consumerDest=" + consumerDest);
        consumer = sessSUB.createConsumer(consumerDest);
        log("consumer=" + consumer);
    }

    private Message msgReceive() throws JMSException
    {
        // receive() without a timeout blocks until a message arrives; JMS returns null only when
        // the consumer is closed, and the exception then leaves action.
        Message message = consumer.receive();
        if (message == null) {
            throw new RuntimeException("No message was read, broker probably disconnected us");
        }
        return message;
    }


    @Override
    protected void initialize() throws JMSException
    {
        // Order matters: the prefix comes before the property lookups, the connection before the
        // session, and the session and address before the consumer.
        initPropPrefixes();
        initSubConnection();
        initSubSession();
        initSubAddress();
        initConsumer();
    }

    @Override
    protected void action() throws JMSException
    {
        Message msg = msgReceive();
        // Taken once right after receipt; all delay figures below are measured against it.
        now = System.currentTimeMillis();

        // Skipped messages leave every statistic untouched.
        if (!(msg instanceof TextMessage)) {
            warning("ignoring non-text message: " + msg);
            return;
        }
        String text = ((TextMessage)msg).getText();
        if (text == null) {
            warning("ignoring null-text message: " + msg);
            return;
        }
        JSONParser parser = new JSONParser();
        JSONObject json;
        try {
            json = (JSONObject)parser.parse(text);
        } catch (ParseException pex) {
            error("cannot parse json: " + text, pex);
            return;
        }

        String destination = obisConnectionSUB.getOrigDest(msg);
        // The shortened name only appears in log lines; the map is keyed by the full destination.
        String shortDestination = pathLeadingPartPattern.matcher(destination).replaceFirst("");
        // if the message fields are not as expected, these casts generate class cast exceptions.
        long seqNr;
        try {
            // json-simple yields Long for integer values, so a decimal or string seqNr raises
            // ClassCastException and the message is dropped.
            seqNr = (long) json.get("seqNr");
        } catch (ClassCastException ccex) {
            error("cannot use json: " + text, ccex);
            return;
        }
        long timestamp;
        try {
            Long rawTimestamp = (Long) json.get("timestamp");
            if (rawTimestamp != null) {
                timestamp = rawTimestamp;
            } else {
                // A missing timestamp counts as zero delay, and the test before the averaging step
                // then leaves the average alone.
                timestamp = now;
            }
        } catch (ClassCastException ccex) {
            error("cannot use json: " + text, ccex);
            return;
        }

        String version = json.get("version").toString();
        String era = json.get("era").toString();
        String info = json.get("info").toString();

        TrackMsgsSubscribeStats stats;
        // Only version "v2" updates statistics; any other version is logged and ignored.
        switch (version) {
            case "v2":
                debug("dest=" + shortDestination + ", msg=" + text + ", era=" + era + ", seqNr=" + seqNr + ", info=" + info);
                // The map is shared by all subscriber threads and the monitoring thread, so it is
                // used under its own lock.
                synchronized (allSubscriberStats) {
                    // Lookup-or-create happens under the map's lock, so two threads cannot both
                    // create an entry for one destination.
                    if (allSubscriberStats.containsKey(destination)) {
                        stats = allSubscriberStats.get(destination);
                        debug("message on known destination " + destination);
                    } else {
                        stats = new TrackMsgsSubscribeStats();
                        allSubscriberStats.put(destination, stats);
                        log("first message on destination " + destination);
                    }
                }
                stats.lastInfo = info;
                // The first message on a destination opens the era and counts itself. With seqNr
                // 7, eraStartSeqNr becomes 7 and expectingSeqNr becomes 8.
                if (stats.eraString == null) {
                    log("first tracking message for " + shortDestination +
                            ", starting new era " + era + " at seqnr " + seqNr);
                    stats.eraString = era;
                    stats.eraStartSeqNr = seqNr;
                    stats.nrEraChanges = 0;
                    stats.nrMsgsJustRight = 1; // 1 == the tracking message itself, the sequence starts with and includes this tracking message
                    stats.nrDuplicates = 0;
                    stats.nrMsgsTooNew = 0;
                    stats.nrMsgsTooOld = 0;
                    stats.averageDelayMs = now - timestamp;
                    stats.nrMessageForDelay = 1;
                    stats.expectingSeqNr = seqNr + 1;
                    return;
                }
                // A changed era string resets the counters but raises nrEraChanges. The resetting
                // message counts as just right only when it carries seqNr 1, otherwise as too new,
                // and numbering continues from it either way.
                if (stats.eraString.compareTo(era) != 0) {
                    log("ERA for " + shortDestination + " was switched from " + stats.eraString + " to " + era +
                            ", starting new era, resetting all counters");
                    stats.eraString = era;
                    stats.eraStartSeqNr = seqNr;
                    stats.nrMsgsTooOld = 0;
                    stats.nrMsgsTooNew = 0;
                    stats.nrMsgsJustRight = 0;
                    stats.nrDuplicates = 0;
                    stats.nrEraChanges++;
                    stats.averageDelayMs = now - timestamp;
                    stats.nrMessageForDelay = 1;
                    if (seqNr == 1L) {
                        stats.nrMsgsJustRight++;  // the resetting tracking message itself is also a message in this new era, we got it, so we can count it
                    } else {
                        warning("sequence number on new era (" + era + ") does not start at 1, but it started at " + seqNr);
                        stats.nrMsgsTooNew++; //TBD how do we deal with that right? what is right?
                    }
                    stats.expectingSeqNr = seqNr + 1;
                    return;
                }
                // This runs before the sequence checks, so duplicates and too-old messages also
                // feed the delay average.
                if (now != timestamp) {
                    stats.nrMessageForDelay++;
                    final int FACTOR = 5; // average in the last msgs, i.e at most the last 5 samples
                    long thisDelayMs = now - timestamp;
                    // running average: avg += (xNEXT - avg) / min(nrSamples, FACTOR)
                    stats.averageDelayMs += (thisDelayMs - stats.averageDelayMs) / Math.min(stats.nrMessageForDelay, FACTOR);
                }
                // With expectingSeqNr 10, seqNr 5 is too old and seqNr 9 is a duplicate, and
                // neither moves the expectation. seqNr 12 is too new and sets the expectation to
                // 13, skipping the gap, while seqNr 10 is just right and advances it to 11.
                if (seqNr < stats.expectingSeqNr - 1) {
                    warning("received sequence number is too low, expecting " + stats.expectingSeqNr + ", but got " + seqNr);
                    stats.nrMsgsTooOld++;
                    return;
                }
                if (seqNr == stats.expectingSeqNr - 1) {
                    stats.nrDuplicates++;
                    warning("received sequence number is same as last one, i.e. " + seqNr + ", message ignored");
                    return;
                }
                if (seqNr > stats.expectingSeqNr) {
                    warning("received sequence number is too high, expecting " + stats.expectingSeqNr + ", but got " + seqNr);
                    stats.expectingSeqNr = seqNr + 1;
                    stats.nrMsgsTooNew++;
                    return;
                }
                stats.expectingSeqNr++;
                stats.nrMsgsJustRight++;
                return;
            default:
                warning("ignoring message which has unknown version '" + version + "': " + msg);
        }
    }

}
