/*
 * Counts received messages per destination in two maps: delta counts are logged and reset to zero
 * every 30 seconds after a 3-second delay, while totals are never reset and are written as gauge
 * lines. Both maps are guarded by the deltaCounters lock, which addOne and addKetenMonitoringLines
 * both take.
 */
package nl.ns.obis.amqp.copymsgs;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class KetenMonitoringWorkerCountMsgs extends KetenMonitoringWorker {

    
    @Override
    protected int getStartupDelayInSeconds() {
	return 3;
    }

    @Override
    protected int getIntervalInSeconds() {
	return 30;
    }
    

    private static Map<String, AtomicInteger> deltaCounters = new Hashtable<String, AtomicInteger>();
    /**
     * Package-visible, so code outside this class may read it.
     */
    static Map<String, AtomicInteger> totalCounters = new Hashtable<String, AtomicInteger>();

    static synchronized void addOne(String pDestinationName) {
	// This lock, not the class lock, is what excludes addKetenMonitoringLines.
	synchronized (deltaCounters) {
	    AtomicInteger aiDelta = deltaCounters.get(pDestinationName);
	    if (aiDelta == null) {
		deltaCounters.put(pDestinationName, new AtomicInteger(1));
	    } else {
		aiDelta.incrementAndGet();
	    }
	    
	    AtomicInteger aiTotal = totalCounters.get(pDestinationName);
	    if (aiTotal == null) {
		totalCounters.put(pDestinationName, new AtomicInteger(1));
	    } else {
		aiTotal.incrementAndGet();
	    }
	}
    }

    @Override
    protected void addKetenMonitoringLines(PrintStream pKmFilePs) {
	synchronized (deltaCounters) {
	    for (Map.Entry<String, AtomicInteger> entry : deltaCounters.entrySet()) {
		String key = entry.getKey();
		AtomicInteger value = entry.getValue();
		int cnt = value.get();
		// Zero counts are not logged; entries stay in the map and are reset rather than removed.
		if (cnt != 0) {
		    // E.g. 1 gives "count q is 1 msg", 3 gives "count q is 3 msgs".
		    log("count " + key + " is " + cnt + " msg" + (cnt > 1 ? "s" : ""));
		    value.set(0);
		}
	    }
	    
	    for (Map.Entry<String, AtomicInteger> entry : totalCounters.entrySet()) {
		String key = entry.getKey();
		AtomicInteger value = entry.getValue();
		
		// add line to keten monitoring file
		String kmkey = "AMQP_countmsgs";
		// E.g. destination "q" with total 7 gives "AMQP_countmsgs multi,gauge q,counted 7".
		pKmFilePs.println(kmkey + " multi,gauge " + key + ",counted " + value.get());
		}    
	    }
    }
}
