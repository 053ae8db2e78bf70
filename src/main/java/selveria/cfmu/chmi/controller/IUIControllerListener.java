package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.UIControllerState;

/**
 * Generic listener for observe changes of the {@link ControllerState} and
 * {@link UIControllerState} of a given {@link UIController} service.
 * 
 * @param <T> the {@link UIController}
 */
public interface IUIControllerListener<T extends UIController> extends IControllerStateListener<T> {
  /**
   * This method is notified of all {@link ControllerState} and
   * {@link UIControllerState} transitions.
   * 
   * @param controller the generating {@link UIController} service
   * @param previousUiState the previous {@link UIControllerState} value
   * @param newUiState the new {@link UIControllerState} value
   * @param previousState the previous {@link ControllerState} value
   * @param newState the new {@link ControllerState} value
   */
  void stateChanged(T controller, UIControllerState previousUiState, UIControllerState newUiState, ControllerState previousState, ControllerState newState);
}
