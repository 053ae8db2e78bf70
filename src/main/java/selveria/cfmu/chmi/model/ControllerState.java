package selveria.cfmu.chmi.model;

/**
 * The life cycle states of a controller.
 */
public enum ControllerState {
  NEW, RUNNING, WAITING_FOR_DISPOSAL, DISPOSED;
}
