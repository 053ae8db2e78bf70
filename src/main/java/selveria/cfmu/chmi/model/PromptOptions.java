package selveria.cfmu.chmi.model;

/**
 * The choices offered to the user with a message.
 */
public enum PromptOptions {
  OK, OK_CANCEL, YES_NO, YES_NO_CANCEL;
}
