package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.ProcedureStatus;

/**
 * What a task may call on a UI controller.
 */
public interface UIControllerStub extends ControllerStub {

  void notifyPrintingStatus(ProcedureStatus status);
}
