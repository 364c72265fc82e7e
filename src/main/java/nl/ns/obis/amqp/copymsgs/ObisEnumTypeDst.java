package nl.ns.obis.amqp.copymsgs;

/**
 * Kind of destination a producer sends to.
 */
public enum ObisEnumTypeDst {
  /**
   * Decides whether the producer's destination is created as a queue or as a topic.
   */
  QUEUE, TOPIC
}
