package selveria.cfmu.chmi.model;

/**
 * The states of the user interface of a UI controller.
 */
public enum UIControllerState {
  NEW, ACTIVE, WAITING;
}
