/*
 * Declares the life cycle shared by every controller: start and shutdown preparation report their
 * outcome through an IProcedureStatusListener, and state listeners hear each ControllerState
 * change. Because it also extends ControllerStub, one object can serve as both the controller and
 * the stub its tasks call back.
 */
package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.IProcedureStatusListener;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;

/**
 * A controller: started, shut down (with resume), with a state, listeners and messages. A controller is its own
 * stub: {@code c.setControllerStub(c)}.
 */
public interface Controller extends IDRDependentController, ControllerStub {

  String getName();

  ControllerStub getControllerStub();

  void addStateListener(IControllerStateListener<Controller> listener);

  void removeStateListener(IControllerStateListener<? extends Controller> listener);

  ControllerState getState();

  /**
   * The listener may be null, as ChmiAccess and the example application pass it when starting
   * their controllers.
   */
  void start(IProcedureStatusListener listener);

  void notifyStartProcedureStatus(ProcedureStatus status);

  void prepareShutdown(IProcedureStatusListener listener);

  void notifyShutdownStatus(ProcedureStatus status);

  void shutdown();

  PromptChoices notifyMessage(MessageLevel level, String title, String primaryText, String secondaryText, PromptOptions choices);

  void showMessage(String msg);
}
