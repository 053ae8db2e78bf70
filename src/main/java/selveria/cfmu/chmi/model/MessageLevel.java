package selveria.cfmu.chmi.model;

/**
 * The severity of a message shown to the user.
 */
public enum MessageLevel {
  /**
   * Ordinals follow this order, from INFO at 0 to ERROR at 3.
   */
  INFO, WARNING, QUESTION, ERROR;
}
