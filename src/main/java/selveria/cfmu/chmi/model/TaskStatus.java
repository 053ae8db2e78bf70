package selveria.cfmu.chmi.model;

/**
 * The states of a task run by the TaskController.
 */
public enum TaskStatus {
  IDLE, RUNNING, CANCELLED, FINISHED_SUCCESS, FINISHED_WARNINGS, FINISHED_ERROR;
}
