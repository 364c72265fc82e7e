/*
 * Counts copied messages per copy name and destination and, every 30 seconds after a 30-second
 * startup delay, writes each count as a gauge line. Counts are totals since startup and are never
 * reset. addOne and the file writer use the same class lock, so a written snapshot never misses an
 * increment in progress.
 */
package nl.ns.obis.amqp.copymsgs;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class KetenMonitoringWorkerCopyMsgs extends KetenMonitoringWorker {


    @Override
    protected int getStartupDelayInSeconds() {
	return 30;
    }

    @Override
    protected int getIntervalInSeconds() {
	return 30;
    }

    /**
     * Copy name to destination name to count; inner maps are created lazily by addOne.
     */
    private static Map<String, Map<String, AtomicInteger>> allTotalCounters = new Hashtable<String, Map<String, AtomicInteger>>();

    /**
     * static synchronized locks the class object, the same lock addKetenMonitoringLines takes.
     */
    static synchronized void addOne(String pCopyName, String pDestinationName) {
	Map<String, AtomicInteger> totalCounters = allTotalCounters.get(pCopyName);
	if (totalCounters == null) {
	    totalCounters = new Hashtable<String, AtomicInteger>();
	    allTotalCounters.put(pCopyName, totalCounters);
	}

	AtomicInteger aiTotal = totalCounters.get(pDestinationName);
	if (aiTotal == null) {
	    totalCounters.put(pDestinationName, new AtomicInteger(1));
	} else {
	    aiTotal.incrementAndGet();
	}
    }

    @Override
    protected void addKetenMonitoringLines(PrintStream pKmFilePs) {
	// The same lock as addOne, so that no counter is added while the file is written.
	synchronized (KetenMonitoringWorkerCopyMsgs.class) {
	    for (Map.Entry<String, Map<String, AtomicInteger>> totalCounters : allTotalCounters.entrySet()) {
		for (Map.Entry<String, AtomicInteger> entry : totalCounters.getValue().entrySet()) {
		    String key = entry.getKey();
		    int value = entry.getValue().get();

		    // add line to keten monitoring file

		    // shorten some long names
		    key = shortenFieldValue(key);

		    String kmkey = "AMQP_copymsgs";
		    // E.g. copy "c1", destination "pubsub/obis/x" with count 5 gives "AMQP_copymsgs
		    // multi,gauge c1,p/o/x 5".
		    pKmFilePs.println(kmkey + " multi,gauge " + totalCounters.getKey() + "," + key + " " + value);
		}
	    }
	}
    }
}
