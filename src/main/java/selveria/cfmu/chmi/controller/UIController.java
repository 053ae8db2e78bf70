package selveria.cfmu.chmi.controller;

/**
 * A controller with a user interface.
 */
public interface UIController extends Controller, UIControllerStub {
}
