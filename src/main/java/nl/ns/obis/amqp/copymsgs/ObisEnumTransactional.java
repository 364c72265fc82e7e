package nl.ns.obis.amqp.copymsgs;

/**
 * Transaction mode of a copy; DEFAULT is transacted only when source and destination share a connection.
 */
public enum ObisEnumTransactional {
  /**
   * TRUE and FALSE set the mode whether or not the connection is shared.
   */
  TRUE, FALSE, DEFAULT
}
