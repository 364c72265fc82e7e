/*
 * Mutable per-subscriber tracking values with no logic; numbers start at zero and eraString at
 * null.
 */
package nl.ns.obis.amqp.copymsgs;

class TrackMsgsSubscribeStats {

  String eraString = null;
  long eraStartSeqNr;
  int nrEraChanges;
  long expectingSeqNr;
  
  int nrDuplicates;
  int nrMsgsTooOld;
  int nrMsgsTooNew;
  int nrMsgsJustRight;

  String lastInfo;
  
  int nrMessageForDelay;
  double averageDelayMs;
  
}
