/*
 * Creates one publish worker per name in publisherNameList and one subscribe worker per name in
 * subscriberNameList, initializes each and adds it to allThreads. The connections must already
 * exist, since initialization looks them up by name.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.List;

import javax.jms.JMSException;

public class TrackMsgsInit extends CopyMsgs {
  
  
  private static List<String> subscriberNameList;
  private static List<String> publisherNameList;
  
  
  
  static void initPublisherThreads() throws JMSException {
    publisherNameList = CopyMsgs.props.getL("publisherNameList");
    for (String publisherName : publisherNameList) {
      TrackMsgsPublishWorker worker = new TrackMsgsPublishWorker();
      worker.setDaemon(false);
      // Must be set before initialize, which builds its property keys from this name.
      worker.publisherName = publisherName;
      worker.initialize();
      allThreads.add(worker);
    }
  }
  
  
  
  static void initSubscriberThreads() throws JMSException {
    subscriberNameList = CopyMsgs.props.getL("subscriberNameList");
    for (String subscriberName : subscriberNameList) {
      TrackMsgsSubscribeWorker worker = new TrackMsgsSubscribeWorker();
      worker.setDaemon(false);
      worker.subscriberName = subscriberName;
      worker.initialize();
      allThreads.add(worker);
    }
  }
  

}
