/*
 * Holds the era string and last sent sequence number of one publisher.
 */
package nl.ns.obis.amqp.copymsgs;

class TrackMsgsPublishStats {
  String eraString = null;
  long lastSentSeqNr;
}
