package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.TaskStatus;

/**
 * What a task may call on the controller that launched it. The TaskController runs each of these calls on the
 * Swing event thread.
 */
public interface ControllerStub {

  void taskStatusChanged(long taskId, TaskStatus status, String message);
}
