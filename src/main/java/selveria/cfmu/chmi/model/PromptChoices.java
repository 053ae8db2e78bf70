package selveria.cfmu.chmi.model;

/**
 * The choice made by the user (YES answers OK).
 */
public enum PromptChoices {
  OK, NO, CANCEL;
}
