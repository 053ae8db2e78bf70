/*
 * Callback contract for observers of a controller's lifecycle transitions and property changes.
 */
package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.ControllerState;

public interface IControllerStateListener<T extends Controller> {

    public void stateChanged(T controller, ControllerState previousState, ControllerState newState);
    
    public void propertyChanged(T controller);

    
}
