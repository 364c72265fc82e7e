package nl.ns.obis.amqp.copymsgs;

/**
 * Kind of source a consumer reads from.
 */
public enum ObisEnumTypeSrc {
  /**
   * A durable subscription keeps messages while no consumer runs. A non-durable one receives only
   * while connected.
   */
  QUEUE, DURABLE_TOPIC, NON_DURABLE_TOPIC
}
