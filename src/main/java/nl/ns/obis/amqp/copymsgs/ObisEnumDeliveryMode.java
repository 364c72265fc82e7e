package nl.ns.obis.amqp.copymsgs;

/**
 * Delivery mode of a copied message; ORIGINAL keeps the source message's mode.
 */
public enum ObisEnumDeliveryMode {
  /**
   * PERSISTENT and NON_PERSISTENT replace the source mode on every copy.
   */
  ORIGINAL, PERSISTENT, NON_PERSISTENT
}
