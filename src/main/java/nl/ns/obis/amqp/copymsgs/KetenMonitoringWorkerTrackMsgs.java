/*
 * Writes per-destination sequence-tracking statistics: first the subscriber stats kept by
 * TrackMsgsSubscribeWorker, then the publisher stats kept by TrackMsgsPublishWorker. Both timing
 * overrides return 30 seconds in place of the inherited values. Each statistic becomes one line
 * made of the key, "multi," and a type, the shortened destination, a comma, the field name and the
 * value.
 */
package nl.ns.obis.amqp.copymsgs;

import java.io.PrintStream;
import java.util.Map;

public class KetenMonitoringWorkerTrackMsgs extends KetenMonitoringWorker {

  @Override
  protected int getStartupDelayInSeconds() {
    return 30;
  }
  
  @Override
  protected int getIntervalInSeconds() {
    return 30;
  }

  @Override
  protected void addKetenMonitoringLines(PrintStream pKmFilePs) {
    // The subscribers' lock, so that no destination is added while the file is written.
    synchronized (TrackMsgsSubscribeWorker.allSubscriberStats) {
      for (Map.Entry<String, TrackMsgsSubscribeStats> entry : TrackMsgsSubscribeWorker.allSubscriberStats.entrySet()) {
        String destination = entry.getKey();
        // Only the first match of pathLeadingPartPattern is removed, and that shortened name
        // appears in every line for this destination.
        String shortDestination = ObisWorker.pathLeadingPartPattern.matcher(destination).replaceFirst("");
        TrackMsgsSubscribeStats value = entry.getValue();
        String kmkey = "AMQP_trackmsgs_sub";
        // eraString and lastInfo pass through makeKetenMonitoringValue before printing, while the
        // counters are printed as they are.
        String eraValue = makeKetenMonitoringValue(value.eraString);
        pKmFilePs.println(kmkey + " multi,string " + shortDestination + ",eraString " + eraValue);
        pKmFilePs.println(kmkey + " multi,string " + shortDestination + ",eraStartSeqNr " + value.eraStartSeqNr);
        pKmFilePs.println(kmkey + " multi,gauge " + shortDestination + ",nrEraChanges " + value.nrEraChanges);
        pKmFilePs.println(kmkey + " multi,gauge " + shortDestination + ",nrMsgsJustRight " + value.nrMsgsJustRight);
        pKmFilePs.println(kmkey + " multi,gauge " + shortDestination + ",nrMsgsTooOld " + value.nrMsgsTooOld);
        pKmFilePs.println(kmkey + " multi,gauge " + shortDestination + ",nrMsgsTooNew " + value.nrMsgsTooNew);
        pKmFilePs.println(kmkey + " multi,gauge " + shortDestination + ",nrDuplicates " + value.nrDuplicates);
        pKmFilePs.println(kmkey + " multi,gauge " + shortDestination + ",expectingSeqNr " + value.expectingSeqNr);
        // The average is written only once nrMessageForDelay is positive, so a subscriber
        // destination yields nine lines without it and ten with it. The cast to long drops any
        // fraction of averageDelayMs.
        if (value.nrMessageForDelay > 0) {
          pKmFilePs.println(kmkey + " multi,gauge:ms " + shortDestination + ",avgDelayMs " + (long)value.averageDelayMs);
        }
        String lastInfoValue = makeKetenMonitoringValue(value.lastInfo);
        pKmFilePs.println(kmkey + " multi,string " + shortDestination + ",lastInfo " + lastInfoValue);
      }
    }
    // Writes two lines for each publisher destination, eraString and lastSentSeqNr, shortened the
    // same way as the subscriber names.
    for (Map.Entry<String, TrackMsgsPublishStats> entry : TrackMsgsPublishWorker.allPublisherStats.entrySet()) {
      String destination = entry.getKey();
      String shortDestination = ObisWorker.pathLeadingPartPattern.matcher(destination).replaceFirst("");
      TrackMsgsPublishStats value = entry.getValue();
      String kmkey = "AMQP_trackmsgs_pub";
      String eraValue = makeKetenMonitoringValue(value.eraString);
      pKmFilePs.println(kmkey + " multi,string " + shortDestination + ",eraString " + eraValue);
      pKmFilePs.println(kmkey + " multi,string " + shortDestination + ",lastSentSeqNr " + value.lastSentSeqNr);
    }
  }

}
